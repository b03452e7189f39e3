/*
 * Client side of the driveable launcher. init hooks a renderer and a HUD layer onto the mod bus,
 * plus two game-bus listeners that hide riding players and push the third-person camera back.
 * engine(v) keeps at most one live looping Engine sound per vehicle in a weak map. Each tick the
 * Engine follows its vehicle and eases its volume toward a speed-based target, and it stops once
 * the vehicle is parked and the sound has faded. The HUD shows speed, load and armour for the
 * ridden vehicle, and the renderer applies interpolated yaw, pitch, roll and scale before drawing
 * the stowed model.
 */
package com.talvitia.advancedwar.vehicle.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.artillery.client.MlrsRenderer;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.vehicle.VehicleEntity;
import com.talvitia.advancedwar.vehicle.VehicleRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client halves of the mobile launcher: a {@link VehicleEntity} renderer wrapping
 * {@link MlrsRenderer#drawVehicle}, a per-vehicle driving sound, the driver HUD, and first/third
 * person driving camera (hide first-person, pull the third-person camera back).
 */
public final class VehicleClient {

    private VehicleClient() {}

    public static void init(IEventBus modBus) {
        // Renderer::new serves as the provider, so one renderer is built per renderer reload.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(VehicleRegistry.VEHICLE.get(), Renderer::new));

        // The layer is registered above the hotbar, so it is drawn after it.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.HOTBAR, AdvancedWar.id("vehicle"),
                        VehicleClient::hud));

        // The check is on the rendered player, so any player riding a vehicle is hidden, not just
        // the local one.
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre event) -> {
            // Players riding a vehicle are not drawn.
            if (event.getEntity().getVehicle() instanceof VehicleEntity) event.setCanceled(true);
        });

        NeoForge.EVENT_BUS.addListener((CalculateDetachedCameraDistanceEvent event) -> {
            if (event.getCamera().getEntity() instanceof Player p
                    && p.getVehicle() instanceof VehicleEntity v) {
                // The camera distance only grows, never shrinks: a vehicle of length 8 gives 8 ×
                // 0.9 + 3 = 10.2 unless the event already holds a larger value.
                event.setDistance(Math.max(event.getDistance(), v.spec().length() * 0.9f + 3f));
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // Driving sound
    // -------------------------------------------------------------------------------------------

    private static final Map<VehicleEntity, WeakReference<Engine>> ENGINES = new WeakHashMap<>();

    /** Starts the engine loop for a vehicle unless one is already playing. */
    public static void engine(VehicleEntity v) {
        // Weak keys let removed vehicles be collected. The value is a WeakReference because an
        // Engine holds its vehicle strongly and would otherwise keep the key alive.
        WeakReference<Engine> ref = ENGINES.get(v);
        Engine engine = ref == null ? null : ref.get();
        // A stopped instance, or one the sound manager dropped, is replaced by a new one rather than
        // restarted.
        if (engine != null && !engine.isStopped() && Minecraft.getInstance().getSoundManager().isActive(engine)) return;
        // A vehicle with no passenger and |shownSpeed| below 0.02 gets no new sound.
        if (!v.isVehicle() && Math.abs(v.shownSpeed) < 0.02) return; // parked: no idle loop
        engine = new Engine(v);
        // The new instance replaces any dead entry for this vehicle.
        ENGINES.put(v, new WeakReference<>(engine));
        Minecraft.getInstance().getSoundManager().play(engine);
    }

    /** Loops while idling (low pitch) and ramps up with road speed; fades to silence on leaving. */
    static class Engine extends AbstractTickableSoundInstance {
        private final VehicleEntity v;

        /**
         * The TOS kind uses the tracked sound, and every other kind uses the truck sound.
         */
        Engine(VehicleEntity v) {
            super(v.kind() == MlrsKind.TOS ? VehicleRegistry.SND_TRACKED.get()
                    : VehicleRegistry.SND_TRUCK.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.v = v;
            this.looping = true;
            this.delay = 0;
            // Starting quiet lets tick() fade the sound in.
            this.volume = 0.05f;
            this.x = v.getX();
            this.y = v.getY();
            this.z = v.getZ();
        }

        @Override
        public void tick() {
            // A removed vehicle ends the sound at once, whatever its volume.
            if (v.isRemoved()) {
                stop();
                return;
            }
            x = v.getX();
            // The sound source is placed one block above the entity origin.
            y = v.getY() + 1.0;
            z = v.getZ();
            // Load is speed as a fraction of vmax, clamped to 0..1; with speed 0.3 and vmax 0.6 it
            // is 0.5.
            float load = Mth.clamp((float) Math.abs(v.shownSpeed) / v.spec().vmax(), 0f, 1f);
            // A vehicle with a passenger counts as running even when it is stopped, which gives
            // the idle loop.
            boolean running = v.isVehicle() || load > 0.03f;
            // The target volume ranges from 0.6 to 2.0 and is halved when the local player is
            // aboard; a load of 0.5 gives 1.3, or 0.65 for the driver.
            float want = running
                    ? (0.6f + 1.4f * load) * (v.hasPassenger(Minecraft.getInstance().player) ? 0.5f : 1f)
                    : 0f;
            // Each tick closes 8% of the gap, so a sound at 0.05 heading for 1.3 reaches 0.15
            // after one tick.
            volume += (want - volume) * 0.08f;
            // Pitch rises linearly from 0.7 when idle to 1.35 at vmax.
            pitch = 0.7f + 0.65f * load;
            // The sound stops only after it is both not running and faded below 0.03.
            if (!running && volume < 0.03f) stop();
        }

        /**
         * This lets the sound manager start the instance while it is nearly silent, before the
         * fade-in.
         */
        @Override public boolean canStartSilent() { return true; }
    }

    // -------------------------------------------------------------------------------------------
    // Driver HUD
    // -------------------------------------------------------------------------------------------

    private static void hud(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // The HUD draws nothing without a player, with the GUI hidden, or when the player is not
        // riding a VehicleEntity.
        if (mc.player == null || mc.options.hideGui
                || !(mc.player.getVehicle() instanceof VehicleEntity v)) return;
        MlrsKind kind = v.kind();
        // The factor 72 equals 20 ticks per second × 3.6, so shownSpeed is read as blocks per
        // tick; 0.5 shows as 36.
        int kmh = Math.round(Math.abs((float) v.shownSpeed) * 72f);
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() - 74; // above the hotbar

        Component speed = Component.translatable("hud.advancedwar.vehicle_speed", kmh);
        // Shows the loaded count against the kind's capacity for the current alternate load.
        Component load = Component.translatable("hud.advancedwar.vehicle_load", v.loaded(), kind.capacity(v.altLoad()));
        // Armour is health as a rounded percentage of the spec's maximum; 30 of 40 shows 75.
        Component armour = Component.translatable("hud.advancedwar.vehicle_health",
                Math.round(100f * v.getHealth() / v.spec().health()));
        Component line = Component.empty().append(speed).append("   ").append(load).append("   ").append(armour);

        int w = mc.font.width(line);
        // A half-transparent background box, padded 4 px on each side, spans from 3 px above the
        // text to 10 px below its top.
        g.fill(x - w / 2 - 4, y - 3, x + w / 2 + 4, y + 10, 0x80101810);
        g.drawCenteredString(mc.font, line, x, y, 0xFFE8E0B0);
        // The hint sits one text row, 13 px, above the status line.
        g.drawCenteredString(mc.font, Component.translatable("hud.advancedwar.vehicle_hint"),
                x, y - 13, 0xFFA0A090);
    }

    // -------------------------------------------------------------------------------------------
    // Renderer
    // -------------------------------------------------------------------------------------------

    public static class Renderer extends EntityRenderer<VehicleEntity> {
        public Renderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.shadowRadius = 1.3f;
        }

        @Override
        public void render(VehicleEntity v, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            // First person as a passenger: the vehicle is not drawn.
            Minecraft mc = Minecraft.getInstance();
            if (v.hasPassenger(mc.player) && mc.options.getCameraType().isFirstPerson()) return;

            MlrsKind kind = v.kind();
            pose.pushPose();
            // Yaw is negated to match the model's facing, and rotLerp interpolates across the
            // ±180° wrap.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, v.yRotO, v.getYRot())));
            // Body pitch and roll.
            pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, v.pitchO, v.pitch)));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, v.rollO, v.roll)));
            // The scale is uniform, so applying it after the rotations does not change their
            // angles.
            pose.scale(kind.scale, kind.scale, kind.scale);
            // Drawn in the stowed travel pose.
            MlrsRenderer.drawVehicle(kind, v.altLoad(), v.loaded(), 0f,
                    kind.layout(v.altLoad()).stowElev(), 100, true, pose, buffers, light);
            // The pose is popped before super.render so that the name tag is not drawn in the
            // vehicle's tilted, scaled frame.
            pose.popPose();

            super.render(v, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(VehicleEntity v) {
            // Required by EntityRenderer, although drawing goes through MlrsRenderer.
            return VehicleTex.TEXTURE;
        }
    }
}
