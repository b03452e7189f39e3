/*
 * Client-side rendering and sound for the Su-34 aircraft and its airfield block. Registration
 * happens in init: an entity renderer for the aircraft, a block-entity renderer for the airfield
 * stand, and a lazily built item renderer. All three renderers go through the shared draw method.
 * That method renders the cached Su34Model body, optionally the gear, and bombs on the pylons. The
 * Engine sound is started per aircraft; each tick it follows the aircraft's position and sets
 * pitch and volume from its phase number.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.aviation.AircraftEntity;
import com.talvitia.advancedwar.aviation.AirfieldBlock;
import com.talvitia.advancedwar.aviation.AirfieldBlockEntity;
import com.talvitia.advancedwar.aviation.AviationRegistry;
import com.talvitia.advancedwar.client.render.MissileRenderer;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side presentation for aircraft: the Su-34 airframe with its gear shown by mission
 * phase, the bombs on its pylons, the parked jet on the airfield stand, the engine loop, and
 * the airfield block item.
 */
public final class AviationClient {

    private AviationClient() {
    }

    public static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/missile/su34.png");
    private static final int OV = OverlayTexture.NO_OVERLAY;

    public static void init(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            event.registerEntityRenderer(AviationRegistry.SU34.get(), Renderer::new);
            event.registerBlockEntityRenderer(AviationRegistry.AIRFIELD_BE.get(), StandRenderer::new);
            // Clearing the cached meshes here makes body() and gear() rebuild them the next time
            // draw runs.
            Su34Model.clear();
        });
        modBus.addListener(RegisterClientExtensionsEvent.class, event ->
                event.registerItem(new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        // Created on first request and then reused; the Items constructor reads
                        // the renderer dispatcher and entity models from the Minecraft instance.
                        if (items == null) items = new Items();
                        return items;
                    }
                }, AviationRegistry.AIRFIELD_ITEM.get()));
    }

    private static Items items;

    public static void engine(AircraftEntity aircraft) {
        // Each call starts a new looping instance, which runs until its aircraft is removed.
        Minecraft.getInstance().getSoundManager().play(new Engine(aircraft));
    }

    static class Engine extends AbstractTickableSoundInstance {
        private final AircraftEntity aircraft;

        Engine(AircraftEntity aircraft) {
            super(ModRegistry.SND_JET.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.aircraft = aircraft;
            this.looping = true;
            // With looping on and a zero delay, the loop restarts immediately with no gap.
            this.delay = 0;
            this.volume = 8.0F;
            this.pitch = 0.8F;
            // The start position is copied so the first frame plays at the aircraft before tick()
            // first runs.
            this.x = aircraft.getX();
            this.y = aircraft.getY();
            this.z = aircraft.getZ();
        }

        @Override
        public void tick() {
            if (aircraft.isRemoved()) {
                // A looping sound has no natural end, so stopping it here is the only thing that
                // ends it.
                stop();
                return;
            }
            x = aircraft.getX();
            y = aircraft.getY();
            z = aircraft.getZ();
            // Pitch and volume follow the aircraft's mission phase.
            int phase = aircraft.phase();
            // Phases 0 and 1 give 1.05 and phase 6 gives 0.60; every other phase gives 0.85. Only
            // phase 5 drops the volume, from 8.0 to 5.0.
            pitch = phase == 0 || phase == 1 ? 1.05F : (phase == 6 ? 0.60F : 0.85F);
            volume = phase == 5 ? 5.0F : 8.0F;
        }
    }

    /** Draws the airframe, optionally its gear, and up to one bomb per pylon. */
    static void draw(boolean gear, MissileType bomb, int bombs, PoseStack pose,
                     MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        Su34Model.body().render(pose.last(), vc, light, OV, -1);
        if (gear) Su34Model.gear().render(pose.last(), vc, light, OV, -1);
        // The count is clamped to the eight pylons, so bombs = 10 draws 8 and zero or less draws
        // none. The bomb type is only read inside this loop.
        for (int i = 0; i < Math.min(bombs, Su34Model.PYLONS.length); i++) {
            float[] pylon = Su34Model.PYLONS[i];
            pose.pushPose();
            // Lowering by half the diameter hangs the bomb below the attach point rather than
            // through it.
            pose.translate(pylon[0], pylon[1] - bomb.diameter / 2.0F, pylon[2]);
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));     // lay the bomb along the fuselage
            pose.translate(0.0F, -bomb.length / 2.0F, 0.0F);  // centre it on the pylon
            MissileRenderer.renderStack(pose, buffers, light, bomb, 0, false, 0.0F);
            pose.popPose();
        }
    }

    public static class Renderer extends EntityRenderer<AircraftEntity> {
        public Renderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            // A zero radius means no ground shadow is drawn under the aircraft.
            shadowRadius = 0.0F;
        }

        @Override
        public void render(AircraftEntity aircraft, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            int phase = aircraft.phase();
            pose.pushPose();
            // rotLerp interpolates across the 360° wrap, so a yaw moving from 350 to 10 turns
            // through 0 instead of spinning back. Pitch and bank are applied afterwards in the
            // aircraft's own frame.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, aircraft.yRotO, aircraft.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, aircraft.xRotO, aircraft.getXRot())));
            pose.mulPose(Axis.ZP.rotationDegrees(-Mth.lerp(partial, aircraft.bankO, aircraft.bank)));
            // This is the same 0.55 scale the stand uses, so flying and parked jets match in size.
            pose.scale(0.55F, 0.55F, 0.55F);
            boolean gear = phase == 0 || phase == 5;
            // The translate comes after the scale, so the 1.4 model units become about 0.77
            // blocks.
            if (!gear) pose.translate(0.0F, -1.4000001F, 0.0F);     // gear retracted: sit tighter
            draw(gear, aircraft.bombType(), aircraft.bombs(), pose, buffers, light);
            pose.popPose();
            // The base renderer still runs for its own extras, such as the name tag.
            super.render(aircraft, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(AircraftEntity aircraft) {
            return TEXTURE;
        }
    }

    /** The stand renderer: the home jet parked on the stand with its current bomb load. */
    public static class StandRenderer implements BlockEntityRenderer<AirfieldBlockEntity> {
        public StandRenderer(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(AirfieldBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // The stand stays empty unless the block entity reports its jet as home.
            if (!be.home()) return;
            Direction facing = be.getBlockState().getValue(AirfieldBlock.FACING);
            MissileType bomb = be.bombType();
            pose.pushPose();
            // The jet is centred on the block and raised an eighth of a block.
            pose.translate(0.5, 0.125, 0.5);
            // The jet is turned to face the block's FACING direction, derived from its x/z step.
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(facing.getStepX(), facing.getStepZ())));
            pose.scale(0.55F, 0.55F, 0.55F);
            // With no bomb type set, the count is forced to 0. FAB500 is passed only because draw
            // needs a type, and it is never read.
            draw(true, bomb == null ? MissileTypes.FAB500 : bomb, bomb == null ? 0 : be.bombs(),
                    pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(AirfieldBlockEntity be) {
            // The parked jet extends well past its single block, so it is kept rendering even when
            // the block itself is out of view.
            return true;
        }

        @Override
        public int getViewDistance() {
            return 192;
        }

        @Override
        public AABB getRenderBoundingBox(AirfieldBlockEntity be) {
            // The box is widened 8 blocks on each horizontal side (17 wide) and extended 4 blocks
            // up (5 tall) to cover the scaled airframe.
            return new AABB(be.getBlockPos()).inflate(8.0, 0.0, 8.0).expandTowards(0.0, 4.0, 0.0);
        }
    }

    /** The airfield block's item: the jet with a four-bomb loadout. */
    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            pose.pushPose();
            pose.translate(0.5, 0.2, 0.5);
            // A 1/22 scale shrinks the model so the jet fits the item's one-block display space.
            float scale = 1.0F / 22.0F;
            pose.scale(scale, scale, scale);
            // The item always shows gear down with four FAB500 bombs, on the first four pylons in
            // loading order.
            draw(true, MissileTypes.FAB500, 4, pose, buffers, light);
            pose.popPose();
        }
    }
}
