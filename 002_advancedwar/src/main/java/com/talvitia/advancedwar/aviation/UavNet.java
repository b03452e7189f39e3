/*
 * Decodes two client-to-server payloads and applies their effects on the server: StationAction
 * presses on a ground control station, and Control orders from a player flying a UAV. register
 * binds each payload type to its codec and handler. station checks that the player is within 8
 * blocks of the station, that the block is a GcsBlockEntity and that the player is friendly to its
 * owner, then launches, recalls or seats the player through UavOperators.begin. control acts only
 * for a player that UavOperators.uavOf maps to a drone, and it bounds most orders to 708 blocks
 * from that drone.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Iff;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-to-server packets for the ground control station buttons and for the operator's
 * orders while flying a UAV. The effects run here, on the server.
 */
public final class UavNet {
    private UavNet() {}

    /** GCS button press: {@code action} picks which. */
    public record StationAction(BlockPos gcs, int action) implements CustomPacketPayload {
        public static final int LAUNCH = 0;
        public static final int RECALL = 1;
        public static final int OPERATE = 2;

        public static final Type<StationAction> TYPE =
                new Type<>(AdvancedWar.id("gcs_action"));
        /**
         * The wire order is the block position, then the action as a var-int; the decoder passes
         * the values to the record constructor in this order, so the codec order must match the
         * record components.
         */
        public static final StreamCodec<ByteBuf, StationAction> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StationAction::gcs,
                ByteBufCodecs.VAR_INT, StationAction::action,
                StationAction::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One order from the operator. {@code action} is {@link #LASER}, {@link #FIRE}
     * (weapon slot {@code arg}), {@link #MARK} (mark kind {@code arg}), {@link #ORBIT},
     * {@link #LASER_OFF}, {@link #EXIT} to leave the seat or {@link #RECALL}. {@code on} is the
     * id of the entity under the crosshair, or negative for none.
     */
    public record Control(int action, double x, double y, double z, int on, int arg) implements CustomPacketPayload {
        public static final int LASER = 0;
        public static final int FIRE = 1;
        public static final int MARK = 2;
        public static final int ORBIT = 3;
        public static final int LASER_OFF = 4;
        public static final int EXIT = 5;
        /** Send the drone home and leave the seat. */
        public static final int RECALL = 6;

        public static final Type<Control> TYPE = new Type<>(AdvancedWar.id("uav_control"));
        /**
         * There are six fields in record order: the action, the three coordinates as full doubles,
         * then the entity id and the argument as var-ints.
         */
        public static final StreamCodec<ByteBuf, Control> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Control::action,
                ByteBufCodecs.DOUBLE, Control::x,
                ByteBufCodecs.DOUBLE, Control::y,
                ByteBufCodecs.DOUBLE, Control::z,
                ByteBufCodecs.VAR_INT, Control::on,
                ByteBufCodecs.VAR_INT, Control::arg,
                Control::new);

        public Vec3 spot() { return new Vec3(x, y, z); }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the version these payloads are registered under; both handlers share it.
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(StationAction.TYPE, StationAction.STREAM_CODEC, UavNet::station);
        r.playToServer(Control.TYPE, Control.STREAM_CODEC, UavNet::control);
    }

    private static void station(StationAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.serverLevel();
        // The distance is compared squared against 8 × 8, so no square root is needed. A press
        // from more than 8 blocks from the block centre is dropped without a message.
        if (sp.distanceToSqr(Vec3.atCenterOf(p.gcs())) > 8.0 * 8.0) return;
        if (!(level.getBlockEntity(p.gcs()) instanceof GcsBlockEntity be)) return;
        // An owned GCS only answers players friendly to its owner.
        if (be.owner() != null && !Iff.friendly(level, be.owner(), sp.getUUID())) return;

        switch (p.action()) {
            case StationAction.LAUNCH -> {
                // tryStart returns null on success and a reason otherwise. The reason is copied
                // before it is styled red.
                Component err = be.tryStart(sp, 0);
                if (err != null) sp.displayClientMessage(err.copy().withStyle(ChatFormatting.RED), true);
            }
            case StationAction.RECALL -> {
                UavEntity u = be.uav(level);
                // When no drone resolves, the press does nothing and sends no message.
                if (u != null) {
                    u.recall();
                    sp.displayClientMessage(Component.translatable("message.advancedwar.uav.recalled")
                            .withStyle(ChatFormatting.YELLOW), true);
                }
            }
            case StationAction.OPERATE -> {
                UavEntity u = be.uav(level);
                // Only phases 1 through 4 count as flying here; null, phase 0 and phase 5 or above
                // are all refused with the same message.
                if (u == null || u.phase() < 1 || u.phase() >= 5) {
                    sp.displayClientMessage(Component.translatable("message.advancedwar.uav.not_flying")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // A link value of 0 refuses seating; any other value allows it.
                if (u.link() == 0) {
                    sp.displayClientMessage(Component.translatable("message.advancedwar.uav.no_link")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                UavOperators.begin(sp, p.gcs(), u);
            }
            default -> {}
        }
    }

    private static void control(Control p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.serverLevel();
        UavEntity u = UavOperators.uavOf(sp);
        if (u == null) return;
        // EXIT is handled before the logging and the range test, so leaving the seat works
        // wherever the spot lies.
        if (p.action() == Control.EXIT) { UavOperators.end(sp, null); return; }

        Vec3 spot = p.spot();
        // A negative id skips the lookup. An id that no longer resolves also gives null, and the
        // cases below then fall back to the bare spot.
        Entity on = p.on() >= 0 ? level.getEntity(p.on()) : null;

        // Log every order except laser updates.
        if (p.action() != Control.LASER) {
            AdvancedWar.LOGGER.info("[uav] {} orders {} at {} (arg {})",
                    sp.getGameProfile().getName(), p.action(), BlockPos.containing(spot).toShortString(), p.arg());
        }

        // Laser-off and recall work at any range; other orders must be within 708 blocks of the drone.
        if (p.action() != Control.LASER_OFF && p.action() != Control.RECALL
                && spot.distanceTo(u.position()) > 708.0) return;

        // By this point a LASER, FIRE, MARK or ORBIT spot lies within 708 blocks of the drone in
        // full 3D distance. For example, a FIRE at a spot 800 blocks away has already returned,
        // with no message to the player.
        switch (p.action()) {
            case Control.LASER -> u.setLaser(spot, on);
            case Control.LASER_OFF -> u.setLaser(null, null);
            case Control.MARK -> {
                if (u.link() == 0) return;
                // An argument outside 0..6 falls back to kind 4, so arg 9 or -1 both mark as kind
                // 4, and the value always fits the byte cast.
                int kind = p.arg() >= 0 && p.arg() <= 6 ? p.arg() : 4;
                // The mark goes on the resolved entity's position when there is one, else on the
                // clicked spot.
                BlockPos at = BlockPos.containing(on != null ? on.position() : spot);
                ReconMarks.mark(level, u.getSide(), at, (byte) kind,
                        u.kind() == UavKind.ORION ? "Орион" : "MQ-9");
                sp.displayClientMessage(Component.translatable("message.advancedwar.uav.marked")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            case Control.ORBIT -> {
                // The confirmation truncates the coordinates toward zero with an int cast, so x =
                // -3.7 is shown as -3.
                u.setOrbit(spot);
                sp.displayClientMessage(Component.translatable("message.advancedwar.uav.orbit",
                        (int) spot.x(), (int) spot.z()).withStyle(ChatFormatting.GREEN), true);
            }
            case Control.FIRE -> {
                // Point the laser at the spot before firing.
                u.setLaser(spot, on);
                // fire returns null on success or a translation key for the refusal. That key is
                // shown to the player in red and also logged.
                String err = u.fire(level, p.arg(), sp);
                if (err != null) {
                    sp.displayClientMessage(Component.translatable(err).withStyle(ChatFormatting.RED), true);
                    AdvancedWar.LOGGER.info("[uav] fire refused: {}", err);
                }
            }
            case Control.RECALL -> {
                // Unlike the station's RECALL button, this order also takes the player out of the
                // seat, with the recalled message.
                u.recall();
                UavOperators.end(sp, "message.advancedwar.uav.recalled");
            }
            default -> {}
        }
    }
}
