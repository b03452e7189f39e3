package com.talvitia.advancedwar.ad;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Stupor hand-held jammer. Held in use it jams radio and GNSS in a cone along the look
 * ({@link Jamming#gun}); each tick of use drains one point of charge (durability).
 */
public class StuporItem extends Item {
    /** Charge in ticks of jamming. */
    public static final int CHARGE = 1200;

    public StuporItem(Item.Properties props) {
        super(props.durability(CHARGE));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getDamageValue() >= stack.getMaxDamage() - 1) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (level.isClientSide || !(user instanceof ServerPlayer sp)) return;
        if (stack.getDamageValue() >= stack.getMaxDamage() - 1) {
            sp.releaseUsingItem();
            return;
        }
        Jamming.gun(sp);
        if (!sp.getAbilities().instabuild) stack.setDamageValue(stack.getDamageValue() + 1);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 72000;
    }
}
