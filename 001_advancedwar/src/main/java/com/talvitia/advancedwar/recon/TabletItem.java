package com.talvitia.advancedwar.recon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The recon tablet. Use opens its screen; the stack carries the pinned target (and area), and
 * carrying it makes the player a radio on the comms net.
 */
public class TabletItem extends Item {
    public TabletItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) ReconClientHooks.openTablet(hand);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
