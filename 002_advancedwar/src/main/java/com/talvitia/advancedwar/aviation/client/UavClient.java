/*
 * Client-side setup and drawing for remote-piloted drones. `init` registers the renderers for the
 * two drone entities and their ground stations, a shared item renderer, a key mapping and the
 * camera hooks. The flying-entity renderer, the station renderer and the item renderer all pose
 * the drone and then call `draw`. `draw` takes meshes from `UavModels` and fills pylons in order
 * through `hang`. `sound` starts one looping engine sound per drone, which follows the drone's
 * position each tick until the drone is removed.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.aviation.AviationRegistry;
import com.talvitia.advancedwar.aviation.GcsBlock;
import com.talvitia.advancedwar.aviation.GcsBlockEntity;
import com.talvitia.advancedwar.aviation.UavEntity;
import com.talvitia.advancedwar.aviation.UavKind;
import com.talvitia.advancedwar.client.render.MissileRenderer;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.recon.ReconRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client wiring for remotely piloted drones: entity + station renderers, station screen,
 * camera and flight audio.
 */
public final class UavClient {
    private static final int OVERLAY = OverlayTexture.NO_OVERLAY;
    /**
     * Texture locations per kind, filled on first request by `texture` and then reused.
     */
    private static final Map<UavKind, ResourceLocation> TEXTURES = new EnumMap<>(UavKind.class);
    /**
     * One item renderer shared by both station items, created on first request.
     */
    private static Items items;

    private UavClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(AviationRegistry.MQ9.get(), Renderer::new);
            event.registerEntityRenderer(AviationRegistry.ORION.get(), Renderer::new);
            event.registerEntityRenderer(AviationRegistry.FLARE.get(), NoopRenderer::new);
            event.registerBlockEntityRenderer(AviationRegistry.GCS_BE.get(), StationRenderer::new);
            // Drops the cached meshes so the next `body`, `gear` or `prop` call rebuilds them.
            UavModels.clear();
        });
        modBus.addListener((RegisterClientExtensionsEvent event) -> event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The constructor reads the block-entity dispatcher and entity models from the
                // running client, so the instance is built on first use rather than when the
                // listener is registered.
                if (items == null) items = new Items();
                return items;
            }
        }, AviationRegistry.MQ9_GCS_ITEM.get(), AviationRegistry.ORION_GCS_ITEM.get()));
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(UavCam.THERMAL));
        // Called directly here, not from an event listener like the lines above.
        UavCam.init();
    }

    static ResourceLocation texture(UavKind kind) {
        // The path is built from the kind's `id`, so two kinds with the same `id` share one
        // texture.
        return TEXTURES.computeIfAbsent(kind, k -> AdvancedWar.id("textures/entity/missile/" + k.id + ".png"));
    }

    public static void openStation(BlockPos pos) {
        Minecraft.getInstance().setScreen(new GcsScreen(pos));
    }

    /**
     * Draw one drone. Shared by the flying entity, ground stations and item previews:
     * body, optional gear, spinning prop and the loaded weapons under the airframe.
     */
    static void draw(UavKind kind, boolean gear, float propAngle, int missiles, int bombs,
                     PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(kind)));
        UavModels.body(kind).render(pose.last(), vc, light, OVERLAY, 0xFFFFFFFF);
        if (gear) UavModels.gear().render(pose.last(), vc, light, OVERLAY, 0xFFFFFFFF);
        // These match the fuselage lengths `UavModels.body` builds (8 for ORION, 11 otherwise), so
        // the prop sits 0.3 behind the tail tip at `-len/2`; for MQ9 that is z = -5.8.
        float hub = kind == UavKind.ORION ? 8.0f : 11.0f;
        pose.pushPose();
        pose.translate(0, UavModels.AXIS, -hub / 2 - 0.3f);
        pose.mulPose(Axis.ZP.rotationDegrees(propAngle));
        UavModels.prop().render(pose.last(), vc, light, OVERLAY, 0xFFFFFFFF);
        pose.popPose();
        // Missiles take the first pylons, bombs the ones left over.
        int slot = 0;
        // `hang` returns the next free slot, so bombs start where missiles stopped; with 4
        // missiles and 4 bombs, bombs get slots 4 and 5 and the last two bombs are not drawn.
        slot = hang(kind.missile, missiles, slot, pose, buffers, light);
        hang(MissileTypes.GBU12, bombs, slot, pose, buffers, light);
    }

    private static int hang(MissileType type, int count, int slot,
                            PoseStack pose, MultiBufferSource buffers, int light) {
        // Stops at `count` or when all six pylons are used, whichever comes first, so extra rounds
        // beyond the pylon count are silently not drawn.
        for (int i = 0; i < count && slot < UavModels.PYLONS.length; i++, slot++) {
            float[] pylon = UavModels.PYLONS[slot];
            pose.pushPose();
            // Hang the round below its pylon, laid along the fuselage.
            pose.translate(pylon[0], pylon[1] - type.diameter / 2f, pylon[2]);
            pose.mulPose(Axis.XP.rotationDegrees(90));
            pose.translate(0, -type.length / 2f, 0);
            // Each round is wrapped in its own push/pop so offsets never carry over to the next
            // pylon.
            MissileRenderer.renderStack(pose, buffers, light, type, 0, false, 0);
            pose.popPose();
        }
        return slot;
    }

    /** Flying drone. */
    public static class Renderer extends EntityRenderer<UavEntity> {
        public Renderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            // No ground shadow is drawn for a flying drone.
            shadowRadius = 0.0f;
        }

        @Override
        public void render(UavEntity uav, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            UavKind kind = uav.kind();
            pose.pushPose();
            // `rotLerp` blends the previous and current yaw across the wrap at 360 degrees, and
            // the negation turns the entity yaw into the model's rotation direction.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, uav.yRotO, uav.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, uav.xRotO, uav.getXRot())));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, uav.rollO, uav.roll)));
            pose.scale(kind.scale, kind.scale, kind.scale);
            // Gear is only down in phases 0 and 5; in every other phase it is left out.
            boolean gear = uav.phase() == 0 || uav.phase() == 5;
            if (!gear) {
                // Gear retracted: lower the airframe.
                pose.translate(0, -0.6f, 0);
            }
            // Between ticks the prop value is advanced by 1.4 per tick fraction before scaling;
            // for prop 10 at partial 0.5 that is 10.7 × 57.3 ≈ 613 degrees.
            draw(kind, gear, (uav.prop + partial * 1.4f) * 57.3f,
                    uav.missiles(), uav.bombs(), pose, buffers, light);
            pose.popPose();
            super.render(uav, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(UavEntity uav) {
            return texture(uav.kind());
        }
    }

    /**
     * Drone parked on the station's pad, drawn while it is home, facing the way the
     * station block faces.
     */
    public static class StationRenderer implements BlockEntityRenderer<GcsBlockEntity> {
        public StationRenderer(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(GcsBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                           int light, int overlay) {
            // Only drawn while the station reports its drone at home; otherwise the flying entity
            // renderer shows it.
            if (!be.home()) return;
            Direction f = be.getBlockState().getValue(GcsBlock.FACING);
            UavKind kind = be.kind();
            pose.pushPose();
            // Centres on the block, then moves 2.5 blocks along the facing; facing east (stepX 1,
            // stepZ 0) gives (3.0, 0, 0.5).
            pose.translate(0.5 + f.getStepX() * 2.5,
                    0,
                    0.5 + f.getStepZ() * 2.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
            pose.scale(kind.scale, kind.scale, kind.scale);
            // Parked drones always show gear and a still prop, with the loadout stored on the
            // station.
            draw(kind, true, 0, be.missiles(), be.bombs(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(GcsBlockEntity be) {
            return true; // The drone stands well outside the block's own bounds.
        }

        @Override
        public int getViewDistance() {
            return 160;
        }

        @Override
        public AABB getRenderBoundingBox(GcsBlockEntity be) {
            // The block inflated 9 horizontally and raised 3 gives a 19×4×19 box, large enough to
            // cover the pad drone at its 2.5-block offset.
            return new AABB(be.getBlockPos()).inflate(9, 0, 9).expandTowards(0, 3, 0);
        }
    }

    /** Inventory and hand: the station preview (1/15 or 1/19 scale), centred like a block model. */
    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            // Any stack other than the ORION station item is drawn as REAPER.
            UavKind kind = stack.is(AviationRegistry.ORION_GCS_ITEM.get()) ? UavKind.ORION : UavKind.REAPER;
            pose.pushPose();
            pose.translate(0.5, 0.3, 0.5);
            // ORION is drawn at 1/15 and REAPER at 1/19.
            float s = 1.0f / (kind == UavKind.ORION ? 15.0f : 19.0f);
            pose.scale(s, s, s);
            // Uses the kind's default loadout, since an item stack carries no station state here.
            draw(kind, true, 0, kind.missiles, kind.bombs, pose, buffers, light);
            pose.popPose();
        }
    }

    /** Looping engine sound that follows the drone until it is removed. */
    public static void sound(UavEntity uav) {
        // Each call plays a new instance, so calling it twice for one drone layers two loops.
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                new AbstractTickableSoundInstance(ReconRegistry.SND_ORLAN.get(),
                        SoundSource.NEUTRAL, SoundInstance.createUnseededRandom()) {
                    {
                        looping = true;
                        delay = 0;
                        volume = 5.0f;
                        // Only the pitch differs between kinds; both use the same sound event.
                        pitch = uav.kind() == UavKind.ORION ? 0.78f : 0.66f;
                        x = uav.getX();
                        y = uav.getY();
                        z = uav.getZ();
                    }

                    @Override
                    public boolean canStartSilent() {
                        // Lets the sound start even while its volume would make it inaudible.
                        return true;
                    }

                    @Override
                    public void tick() {
                        // Stopping here is the only way the loop ends, so it lasts exactly as long
                        // as the entity.
                        if (uav.isRemoved()) {
                            stop();
                            return;
                        }
                        x = uav.getX();
                        y = uav.getY();
                        z = uav.getZ();
                        // Quieter while viewing through the drone itself.
                        volume = net.minecraft.client.Minecraft.getInstance().getCameraEntity() == uav
                                ? 0.6f : 5.0f;
                    }
                });
    }
}
