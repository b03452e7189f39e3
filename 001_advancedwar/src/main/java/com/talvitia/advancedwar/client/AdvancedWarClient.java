/*
 * Wires up the client side of the mod: the constructor subscribes registration handlers on the mod
 * bus and per-tick, per-frame and logout handlers on the game bus, then lets each feature area's
 * client class add its own listeners. The registration handlers bind entities, block entities,
 * particles, item renderers and a GUI layer to their client code. The per-frame handlers add
 * effects that ClientFx and LockHud compute: camera shake, a screen flash, world-space fireballs
 * and seeker drawing, and an FOV change. ClientFx state is cleared on logout.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.client.mesh.LauncherModels;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.client.mesh.SamModels;
import com.talvitia.advancedwar.client.particle.SmokeParticle;
import com.talvitia.advancedwar.client.render.BombletRenderer;
import com.talvitia.advancedwar.client.render.LaunchPadRenderer;
import com.talvitia.advancedwar.client.render.MissileRenderer;
import com.talvitia.advancedwar.client.render.SamSiteRenderer;
import com.talvitia.advancedwar.client.render.SpentStageRenderer;
import com.talvitia.advancedwar.client.render.WMItemRenderer;
import com.talvitia.advancedwar.registry.ModRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only mod setup: entity renderers, particles, item extensions. */
@Mod(value = "advancedwar", dist = Dist.CLIENT)
public class AdvancedWarClient {

    public AdvancedWarClient(IEventBus modBus, ModContainer container) {
        // Handlers on the mod bus receive the one-time registration events fired while the client
        // loads.
        modBus.addListener(AdvancedWarClient::renderers);
        modBus.addListener(AdvancedWarClient::particles);
        modBus.addListener(AdvancedWarClient::itemExtensions);
        modBus.addListener(AdvancedWarClient::guiLayers);
        // Handlers on the global NeoForge bus receive recurring game events, such as ticks, frames
        // and logout.
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::fov);
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::camera);
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::renderLevel);
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::renderGui);
        NeoForge.EVENT_BUS.addListener(AdvancedWarClient::logout);
        // Each feature area's client class gets the mod bus, so it can register its own renderers
        // and listeners in the same way.
        com.talvitia.advancedwar.defense.client.DefenseClient.init(modBus);
        com.talvitia.advancedwar.ad.client.AdClient.init(modBus);
        com.talvitia.advancedwar.artillery.client.ArtyClient.init(modBus);
        com.talvitia.advancedwar.recon.client.ReconClient.init(modBus);
        com.talvitia.advancedwar.rad.client.RadClient.init(modBus);
        com.talvitia.advancedwar.naval.client.NavalClient.init(modBus);
        com.talvitia.advancedwar.raid.client.RaidClient.init(modBus);
        com.talvitia.advancedwar.vehicle.client.VehicleClient.init(modBus);
        com.talvitia.advancedwar.aviation.client.AviationClient.init(modBus);
        com.talvitia.advancedwar.side.client.ClientSides.init();
        com.talvitia.advancedwar.power.client.PowerClient.init(modBus);
        com.talvitia.advancedwar.comms.client.CommsClient.init(modBus);
        com.talvitia.advancedwar.space.client.SpaceClient.init(modBus);
        PartOutline.init(modBus);
        DevAutotest.init();
    }

    /**
     * Binds each custom entity and block entity type to the renderer that draws it, then clears
     * the model caches so later renders rebuild them.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(ModRegistry.MISSILE.get(), MissileRenderer::new);
        e.registerEntityRenderer(ModRegistry.SPENT_STAGE.get(), SpentStageRenderer::new);
        e.registerEntityRenderer(ModRegistry.BOMBLET.get(), BombletRenderer::new);
        e.registerBlockEntityRenderer(ModRegistry.LAUNCH_PAD_BE.get(), LaunchPadRenderer::new);
        e.registerBlockEntityRenderer(ModRegistry.SAM_SITE_BE.get(), SamSiteRenderer::new);
        // drop cached meshes and models
        MissileModels.clear();
        LauncherModels.clear();
        SamModels.clear();
        FxMeshes.clear();
    }

    private static void particles(RegisterParticleProvidersEvent e) {
        // The trail sprite set is also stored in a static field on SmokeParticle. Only this set
        // and the fire set below are kept this way.
        e.registerSpriteSet(ModRegistry.TRAIL_SMOKE.get(), s -> {
            SmokeParticle.trailSprites = s;
            return new SmokeParticle.Provider(s, 1.6f,
                    160, false, 0xE8E8E8, 0.94f, 0.002f);
        });
        e.registerSpriteSet(ModRegistry.LAUNCH_SMOKE.get(),
                s -> new SmokeParticle.Provider(s, 4.0f, 260, false, 0xDDDAD4, 0.93f, 0.004f));
        e.registerSpriteSet(ModRegistry.NUKE_SMOKE.get(),
                s -> new SmokeParticle.Provider(s, 12.0f, 500, false, 0x5E5650, 0.97f, 0.01f));
        // The fire provider is the only one that passes true for its fourth argument. Its sprite
        // set is kept in a static field, like the trail set.
        e.registerSpriteSet(ModRegistry.NUKE_FIRE.get(), s -> {
            SmokeParticle.fireSprites = s;
            return new SmokeParticle.Provider(s, 6.0f, 120, true, 0x403830, 0.95f, 0.02f);
        });
        e.registerSpriteSet(ModRegistry.BLAST_DUST.get(),
                s -> new SmokeParticle.Provider(s, 3.5f,
                        200, false, 0x8A7B68, 0.90f, 0.003f));
    }

    /**
     * Gives mod items a custom held and inventory renderer. Missiles and defense-system items only
     * get that renderer. Launchers also get a custom arm pose.
     */
    private static void itemExtensions(RegisterClientExtensionsEvent e) {
        // Sends item rendering to the shared WMItemRenderer instance instead of the default item
        // model.
        IClientItemExtensions renderOnly = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return WMItemRenderer.get();
            }
        };
        IClientItemExtensions launcher = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return WMItemRenderer.get();
            }

            // Launchers are held two-handed in the crossbow pose whatever the entity or hand.
            @Override
            public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(
                    net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.InteractionHand hand,
                    net.minecraft.world.item.ItemStack stack) {
                return net.minecraft.client.model.HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
        };
        // Collects every registered missile item, then the six defense-system items, so one
        // extension instance covers all of them in a single call.
        java.util.List<net.minecraft.world.item.Item> plain = new java.util.ArrayList<>();
        for (var i : ModRegistry.MISSILE_ITEMS.values()) plain.add(i.get());
        plain.add(ModRegistry.S400_ITEM.get());
        plain.add(ModRegistry.PATRIOT_ITEM.get());
        plain.add(ModRegistry.IRON_DOME_ITEM.get());
        plain.add(ModRegistry.THAAD_ITEM.get());
        plain.add(ModRegistry.S500_ITEM.get());
        plain.add(ModRegistry.A235_ITEM.get());
        e.registerItem(renderOnly, plain.toArray(new net.minecraft.world.item.Item[0]));
        java.util.List<net.minecraft.world.item.Item> launchers = new java.util.ArrayList<>();
        // Every entry in the LAUNCHERS map gets the launcher extension, so adding a launcher to
        // the registry is enough to give it the pose.
        for (var i : ModRegistry.LAUNCHERS.values()) launchers.add(i.get());
        e.registerItem(launcher, launchers.toArray(new net.minecraft.world.item.Item[0]));
    }

    /** Seeker overlay above the crosshair. */
    private static void guiLayers(RegisterGuiLayersEvent e) {
        // The seeker HUD is drawn just above the vanilla crosshair layer, so it draws over the
        // crosshair.
        e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR,
                com.talvitia.advancedwar.AdvancedWar.id("seeker"),
                LockHud::renderHud);
    }

    /**
     * Runs after each client tick, so ClientFx and LockHud update once per tick and not once per
     * frame.
     */
    private static void clientTick(ClientTickEvent.Post e) {
        ClientFx.clientTick();
        LockHud.tick();
    }

    /** Applies the seeker's FOV multiplier when it differs from 1. */
    private static void fov(ComputeFovModifierEvent e) {
        float m = LockHud.fovModifier(e.getPlayer());
        // The seeker factor is multiplied into the current modifier, not swapped in for it, so
        // other FOV changes still apply.
        if (m != 1f) e.setNewFovModifier(e.getNewFovModifier() * m);
    }

    /**
     * Adds camera shake while ClientFx reports any. Shake under 0.01 is ignored, so the camera is
     * left unchanged when there is no effect.
     */
    private static void camera(ViewportEvent.ComputeCameraAngles e) {
        float s = ClientFx.shakeAmount();
        if (s < 0.01f) return;
        // Game time plus the partial tick gives a smooth time value between ticks. With no level
        // loaded, only the partial tick is used.
        double t = e.getPartialTick() + (net.minecraft.client.Minecraft.getInstance().level == null
                ? 0L : net.minecraft.client.Minecraft.getInstance().level.getGameTime());
        // Each axis uses its own frequency (2.3, 3.1, 1.7), so the axes don't move in step. Pitch
        // is scaled to 0.8 and roll to 0.6 of the shake amount. For example, with s = 1 and t = 0,
        // yaw and roll change by 0 and pitch changes by 0.8.
        e.setYaw(e.getYaw() + (float) (Math.sin(t * 2.3) * s));
        e.setPitch(e.getPitch() + (float) (Math.cos(t * 3.1) * s * 0.8));
        e.setRoll(e.getRoll() + (float) (Math.sin(t * 1.7) * s * 0.6));
    }

    private static void renderLevel(RenderLevelStageEvent e) {
        // The event fires once per render stage, so world effects are drawn only once, at the
        // stage after particles.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var pose = e.getPoseStack();
        var buffers = net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        // The partial tick interpolates the effects between tick positions.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        ClientFx.renderFireballs(pose, buffers, e.getCamera(), partial);
        net.minecraft.world.phys.Vec3 cam = e.getCamera().getPosition();
        // Seeker drawing gets the camera position so it can place its marks relative to the
        // viewer.
        LockHud.renderWorld(pose, buffers, cam);
    }

    /**
     * Covers the whole GUI with a full-screen flash whose opacity comes from ClientFx. It is
     * skipped below 0.01.
     */
    private static void renderGui(RenderGuiEvent.Post e) {
        float a = ClientFx.flashAlpha();
        if (a < 0.01f) return;
        // Converts the alpha from a 0–1 fraction to a 0–255 byte and shifts it into the top byte
        // of the ARGB color, above the fixed RGB part. For example, a = 0.5 gives 127, which is
        // 0x7F000000 before the color is added.
        int alpha = (int) (a * 255);
        e.getGuiGraphics().fill(0, 0, e.getGuiGraphics().guiWidth(),
                e.getGuiGraphics().guiHeight(), (alpha << 24) | 0xFFF8E8);
    }

    /**
     * Clears client effect state on logout, so effects from one world or server don't carry over
     * into the next.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        ClientFx.clear();
    }
}
