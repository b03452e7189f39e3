/*
 * A consumable tablet: using it on the server applies the IODINE effect for DURATION ticks and
 * spends one.
 */
package com.talvitia.advancedwar.rad;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Potassium iodide: taking a tablet gives the IODINE effect, which Radiation#protection reads. */
public class IodideItem extends Item {
    /** How long one tablet protects: ten minutes. */
    static final int DURATION = 12000;

    public IodideItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // Vanilla keeps the longer of the old and new durations, so another tablet tops the
            // remaining time back up to DURATION rather than adding to it.
            player.addEffect(new MobEffectInstance(RadRegistry.IODINE, DURATION));
            stack.consume(1, player);
        }
        // On the client the success makes the hand swing; the server result consumes the action.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
