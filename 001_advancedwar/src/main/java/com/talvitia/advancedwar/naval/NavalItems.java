/*
 * Launcher items place a sea drone or a ship on the water the player is looking at. Both items
 * call waterAhead to trace to a water surface. When there is no surface, they show a red
 * need_water message and fail. Otherwise, on the server, they spawn the vehicle there and consume
 * one item, while the client just returns sided success.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.defense.drone.DroneItems;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Launcher items for the naval vehicles. */
public final class NavalItems {
	private NavalItems() {}

	/** The water surface the player is looking at, or null. */
	@Nullable
	static Vec3 waterAhead(Level level, Player p, double reach) {
		var eye = p.getEyePosition();
		// The ray runs from the eye along the look direction for reach blocks. It stops on block
		// outlines and on source fluids only, so flowing water is passed through. Any result other
		// than a block hit gives null.
		BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(reach)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, p));
		if (hit.getType() != HitResult.Type.BLOCK) return null;
		var at = hit.getLocation();
		// SeaDroneEntity.surface gives the water height at the hit point, or NaN when there is
		// none. The returned point keeps the hit's x and z and moves y up or down to that surface.
		double s = SeaDroneEntity.surface(level, at);
		return Double.isNaN(s) ? null : new Vec3(at.x, s, at.z);
	}

	public static class SeaDrone extends DroneItems.Described {
		public SeaDrone(Item.Properties props) { super(props, "sea_drone"); }

		@Override
		public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
			ItemStack stack = player.getItemInHand(hand);
			// The drone can be launched onto water up to 8 blocks away, and the ship up to 24.
			Vec3 at = waterAhead(level, player, 8.0D);
			if (at == null) {
				// Only the server sends the message, but both sides return fail, so the use is not
				// accepted anywhere.
				if (!level.isClientSide)
					player.displayClientMessage(Component.translatable("message.advancedwar.need_water").withStyle(ChatFormatting.RED), true);
				return InteractionResultHolder.fail(stack);
			}
			// Spawning and consuming happen only on the server, and only when the user is a
			// ServerPlayer.
			if (!level.isClientSide && player instanceof ServerPlayer sp) {
				level.addFreshEntity(SeaDroneEntity.launch((ServerLevel) level, sp, at));
				stack.consume(1, player);
			}
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
		}
	}

	public static class Ship extends DroneItems.Described {
		public Ship(Item.Properties props) { super(props, "buyan_m"); }

		@Override
		public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
			ItemStack stack = player.getItemInHand(hand);
			Vec3 at = waterAhead(level, player, 24.0D);
			if (at == null) {
				if (!level.isClientSide)
					player.displayClientMessage(Component.translatable("message.advancedwar.need_water").withStyle(ChatFormatting.RED), true);
				return InteractionResultHolder.fail(stack);
			}
			if (!level.isClientSide) {
				// place the hull slightly below the water surface
				ShipEntity s = ShipEntity.create(level, at.add(0, -0.75D, 0), player.getYRot());
				if (!level.noCollision(s)) { // the hull needs free space
					player.displayClientMessage(Component.translatable("message.advancedwar.ship_no_room")
							.withStyle(ChatFormatting.RED), true);
					// A blocked spot means the ship is never added and no item is consumed.
					return InteractionResultHolder.fail(stack);
				}
				level.addFreshEntity(s);
				stack.consume(1, player);
			}
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
		}
	}
}
