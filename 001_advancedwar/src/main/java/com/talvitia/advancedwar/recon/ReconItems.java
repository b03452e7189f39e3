/*
 * Turns the two drone items into launches on the server. Each use() works out a destination or a
 * grenade load, spawns the drone entity and then consumes one item; the client only returns the
 * sided result. Orlan aims through aim(), which prefers a target stored by heldTarget(), then a
 * raycast hit, then a fixed horizontal point, and then forces that point at least 40 blocks away
 * and onto the ground surface. Mavic draws up to two VOG grenades from the inventory before
 * spawning. Orlan builds its tooltip keys from its payload variant.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The two drone items. The Orlan is launched toward a Tablet target or the point
 * the player is aiming at; the Mavic is launched at the pilot, carrying up to two
 * VOG grenades taken from the inventory.
 */
public final class ReconItems {

    private ReconItems() {
    }

    /** Point of aim for a launch: a Tablet target, else the block under the crosshair, else 250 blocks out. */
    private static Vec3 aim(ServerLevel level, Player player) {
        BlockPos pinned = heldTarget(player);
        if (pinned != null) return Vec3.atCenterOf(pinned);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The ray reaches 320 blocks, uses block outlines and stops on any fluid, so aiming at
        // water lands on its surface.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(320)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
        // No block in the sightline: launch straight out horizontally.
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize().scale(250);
        return eye.add(flat);
    }

    /** Target stored on a held stack, else on any Tablet in the inventory. */
    @Nullable
    static BlockPos heldTarget(Player player) {
        // The hands are checked first, main hand before offhand, and any item carrying a TARGET
        // counts there; the inventory pass below accepts only TabletItem stacks.
        for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            BlockPos pos = stack.get(ModRegistry.TARGET.get());
            if (pos != null) return pos;
        }
        for (ItemStack held : player.getInventory().items) {
            if (held.getItem() instanceof TabletItem && held.get(ModRegistry.TARGET.get()) != null) {
                return held.get(ModRegistry.TARGET.get());
            }
        }
        return null;
    }

    public static class Orlan extends Item {
        /** Payload variant: 0 plain, 1 relay, 2 EW. */
        public final byte payload;

        public Orlan(Properties props) {
            this(props, (byte) 0);
        }

        public Orlan(Properties props, byte payload) {
            super(props);
            this.payload = payload;
        }

        /**
         * Any payload other than 1 or 2 falls back to the plain key.
         */
        private String key() {
            return switch (payload) {
                case 1 -> "orlan10_relay";
                case 2 -> "orlan10_ew";
                default -> "orlan10";
            };
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Only a server level with a ServerPlayer launches anything; on the client nothing is
            // spawned or consumed.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                Vec3 target = aim(server, player);
                // This is horizontal distance only. For example, a hit 30 blocks away is replaced
                // by a point 120 blocks from the player's feet along the flattened look direction.
                if (Math.hypot(target.x - player.getX(), target.z - player.getZ()) < 40) {
                    // Too close: push the target 120 blocks out along the look direction.
                    Vec3 look = player.getLookAngle();
                    target = player.position().add(new Vec3(look.x, 0, look.z).normalize().scale(120));
                }
                // The Y is taken from the motion-blocking heightmap at the target column and
                // clamped to the minimum build height, so the drone heads for the surface and not
                // for the raycast's Y.
                int minY = server.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(target.x), (int) Math.floor(target.z));
                target = new Vec3(target.x, Math.max(minY, server.getMinBuildHeight()), target.z);
                // The entity is added before the item is consumed, so the launch uses the stack
                // while it still exists.
                server.addFreshEntity(OrlanEntity.launch(server, sp, target, payload));
                stack.consume(1, player);
                // The true flag shows the message in the action bar, with the coordinates
                // truncated to whole blocks.
                player.displayClientMessage(
                        Component.translatable("message.advancedwar.orlan_launched",
                                (int) target.x, (int) target.z).withStyle(ChatFormatting.GREEN), true);
            }
            // sidedSuccess reports success on the client and consume on the server.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                                     TooltipFlag flag) {
            // The keys come out as, for example, tooltip.advancedwar.orlan10_relay with a .specs
            // sibling drawn in darker grey.
            tip.add(Component.translatable("tooltip.advancedwar." + key())
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tooltip.advancedwar." + key() + ".specs")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    public static class Mavic extends Item {
        public Mavic(Properties props) {
            super(props);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                // Up to two VOG grenades drawn from the pilot's inventory
                // (creative pilots always get two without using any up).
                int grenades = 0;
                // For example, with VOG stacks of 1 and 5 in that order, one is taken from each,
                // the second stack is left with 4, and the loop breaks at two.
                for (ItemStack inv : player.getInventory().items) {
                    if (grenades >= 2) break;
                    if (inv.is(ReconRegistry.VOG_ITEM.get())) {
                        int take = Math.min(inv.getCount(), 2 - grenades);
                        grenades += take;
                        if (!player.getAbilities().instabuild) inv.shrink(take);
                    }
                }
                if (player.getAbilities().instabuild) grenades = 2;
                // The count passed to the spawn is always 0, 1 or 2.
                server.addFreshEntity(MavicEntity.spawn(server, sp, grenades));
                stack.consume(1, player);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                                     TooltipFlag flag) {
            // Mavic has no variants, so its tooltip keys are fixed.
            tip.add(Component.translatable("tooltip.advancedwar.mavic")
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tooltip.advancedwar.mavic.specs")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
