/*
 * On the server, throws a smoke grenade entity along the player's look with the given speed and
 * spread, then spends one item on both client and server.
 */
package com.talvitia.advancedwar.defense;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The smoke grenade: use throws a {@link SmokeGrenadeEntity} along the look, as a snowball is thrown. */
public class SmokeGrenadeItem extends Item {
    public SmokeGrenadeItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The entity is spawned only on the server; the client side still consumes and reports
        // success.
        if (!level.isClientSide) {
            SmokeGrenadeEntity g = new SmokeGrenadeEntity(level, player);
            // setItem comes before consume, so the thrown entity takes its item from a stack that
            // still holds the thrown grenade.
            g.setItem(stack);
            g.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            level.addFreshEntity(g);
        }
        // ItemStack.consume does not shrink the stack for a player with infinite materials, such
        // as one in creative mode.
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
