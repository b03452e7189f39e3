/*
 * Defines and handles the two client-to-server packets for the naval vehicles. register binds each
 * payload type to its codec and a handler under protocol version "1". Each handler looks up the
 * named entity by network id in the sender's level. It then passes the values to
 * SeaDroneEntity.applyControl or to ShipEntity's command methods. A packet is dropped when its
 * context has no ServerPlayer or when the id names a missing or wrong-type entity.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Client → server packets for the naval vehicles. */
public final class NavalNet {
	private NavalNet() {}

	/** Drone pose and control flags sent by the pilot's client. */
	public record SeaDroneControl(int id, double x, double y, double z, float yaw, int flags) implements CustomPacketPayload {
		public static final Type<SeaDroneControl> TYPE = new Type<>(AdvancedWar.id("sea_drone_control"));
		/**
		 * Fields are written in record order: a varint id, three doubles, a float and one byte,
		 * and the reader must keep that order. Flags travel as a single byte, so only the low 8
		 * bits survive, and readByte sign-extends them; for example 0x80 arrives as -128.
		 */
		public static final StreamCodec<FriendlyByteBuf, SeaDroneControl> STREAM_CODEC = StreamCodec.of(
				(buf, p) -> { buf.writeVarInt(p.id); buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
						buf.writeFloat(p.yaw); buf.writeByte(p.flags); },
				buf -> new SeaDroneControl(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readByte()));

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Ship command-panel actions sent by the client. */
	public record ShipAction(int id, int action, BlockPos target, int value) implements CustomPacketPayload {
		/**
		 * Action codes carried in the action field. target is used only by SET_TARGET and value
		 * only by SET_SALVO, but all four fields are always encoded.
		 */
		public static final int SET_TARGET = 0, SET_SALVO = 1, FIRE = 2, CEASE = 3;

		public static final Type<ShipAction> TYPE = new Type<>(AdvancedWar.id("ship_action"));
		/**
		 * The composite codec writes id, action, target and value in this order and rebuilds the
		 * record through the canonical constructor.
		 */
		public static final StreamCodec<ByteBuf, ShipAction> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, ShipAction::id,
				ByteBufCodecs.VAR_INT, ShipAction::action,
				BlockPos.STREAM_CODEC, ShipAction::target,
				ByteBufCodecs.VAR_INT, ShipAction::value,
				ShipAction::new);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Both sides must register the same version string for these payloads to be accepted.
		PayloadRegistrar r = event.registrar("1");
		r.playToServer(SeaDroneControl.TYPE, SeaDroneControl.STREAM_CODEC, NavalNet::seaDrone);
		r.playToServer(ShipAction.TYPE, ShipAction.STREAM_CODEC, NavalNet::ship);
	}

	private static void seaDrone(SeaDroneControl p, IPayloadContext ctx) {
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		if (sp.level().getEntity(p.id()) instanceof SeaDroneEntity d)
			d.applyControl(sp, new Vec3(p.x(), p.y(), p.z()), p.yaw(), p.flags());
	}

	private static void ship(ShipAction p, IPayloadContext ctx) {
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		// Commands for a ship more than 48 blocks from the sender are ignored; for example, a ship
		// 50 blocks away takes no command.
		if (!(sp.level().getEntity(p.id()) instanceof ShipEntity s) || s.distanceTo(sp) > 48) return;
		switch (p.action()) {
			case ShipAction.SET_TARGET -> s.setTarget(p.target(), sp);
			case ShipAction.SET_SALVO -> s.setSalvo(p.value());
			case ShipAction.FIRE -> s.startFire(sp);
			case ShipAction.CEASE -> s.cease();
			// Unknown action codes do nothing.
			default -> {}
		}
	}
}
