/*
 * Registers and implements the client-side drawing of helicopters: an entity renderer, a renderer
 * for the helipad block entity, a renderer for the helipad item, and a looping rotor sound. Each
 * renderer sets up its own pose transforms and then calls draw. draw picks a texture for the kind
 * and renders lazily cached HeliModels meshes into one cutout buffer. It hands individual missiles
 * to MissileRenderer. The texture map, the item renderer and the HeliModels caches are static
 * state shared by every renderer. sound is a separate entry point whose sound instance follows one
 * entity until that entity is removed.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.aviation.AviationRegistry;
import com.talvitia.advancedwar.aviation.HeliEntity;
import com.talvitia.advancedwar.aviation.HeliKind;
import com.talvitia.advancedwar.aviation.HelipadBlockEntity;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.render.MissileRenderer;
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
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
 * Client rendering for the two helicopters and the "deployed helipad"
 * block entity, plus the helipad item renderer and the rotor sound.
 * <p>
 * All three renderers share one {@link #draw} path, parameterised on kind
 * + landed-gear + rotor angle + loadout.
 */
public final class HeliClient {
    private HeliClient() {}

    /**
     * init must be given the mod event bus, because both listeners react to client registration
     * events fired on it.
     */
    public static void init(final IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(AviationRegistry.KA52.get(), Renderer::new);
            e.registerEntityRenderer(AviationRegistry.AH64.get(), Renderer::new);
            e.registerBlockEntityRenderer(AviationRegistry.HELIPAD_BE.get(), PadRenderer::new);
            HeliModels.clear(); // drop cached meshes so they are rebuilt
        });
        modBus.addListener((final RegisterClientExtensionsEvent e) ->
                e.registerItem(new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        // The item renderer is created on first request and then shared by both
                        // helipad items. Its constructor reads the block-entity dispatcher and
                        // entity models from Minecraft.getInstance(), so these must exist by that
                        // time.
                        if (items == null) items = new Items();
                        return items;
                    }
                }, AviationRegistry.KA52_HELIPAD_ITEM.get(),
                   AviationRegistry.AH64_HELIPAD_ITEM.get()));
    }

    private static final int OV = OverlayTexture.NO_OVERLAY;
    /**
     * EnumMap cache so that each kind's ResourceLocation is built only once.
     */
    private static final Map<HeliKind, ResourceLocation> TEXTURES = new EnumMap<>(HeliKind.class);

    static ResourceLocation texture(final HeliKind k) {
        // The path is built from the kind's id under textures/entity/missile/, so the airframe
        // uses that texture.
        return TEXTURES.computeIfAbsent(k,
                x -> AdvancedWar.id("textures/entity/missile/" + x.id + ".png"));
    }

    /** ONE helicopter draw. {@code gear} draws the landing gear;
     *  rotorDeg is the main-rotor spin. */
    static void draw(final HeliKind k, final boolean gear, final float rotorDeg,
                     final int missiles, final int rockets,
                     final PoseStack pose, final MultiBufferSource buffers, final int light) {
        // Body, gear, rotors, pods and packs all write into this one consumer, so every one of
        // them samples the same per-kind texture.
        final VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(k)));
        HeliModels.body(k).render(pose.last(), vc, light, OV, -1);

        if (gear) HeliModels.gear().render(pose.last(), vc, light, OV, -1);

        // rotors
        if (k.coaxial) {
            // Coaxial kinds get two 3-blade rotors spinning in opposite directions, with the upper
            // one offset by 60°. For example, at rotorDeg 0 the lower rotor is at 0° and the upper
            // at 60°, which sits midway between blades spaced 120° apart.
            rotorAt(HeliModels.rotor(3), HeliModels.HUB, rotorDeg, pose, vc, light);
            rotorAt(HeliModels.rotor(3), HeliModels.HUB2, -rotorDeg + 60f, pose, vc, light);
        } else {
            rotorAt(HeliModels.rotor(4), HeliModels.HUB, rotorDeg, pose, vc, light);
            pose.pushPose();
            // The tail rotor is moved to its station aft and to starboard, then spun about X at
            // 4.5 times the main angle. For example, a rotorDeg of 30 becomes 135°.
            pose.translate(HeliModels.TAIL_ROTOR_X, HeliModels.TAIL_ROTOR_Y, HeliModels.TAIL_ROTOR_Z);
            pose.mulPose(Axis.XP.rotationDegrees(rotorDeg * 4.5f)); // tail spins faster
            HeliModels.tailRotor().render(pose.last(), vc, light, OV, -1);
            pose.popPose();
        }

        // weapons — each station drawn only while it has ammunition
        for (final float s : new float[]{-1, 1}) {
            // Each side shows one pod whatever the count, and both pods disappear only when
            // rockets reach zero.
            if (rockets > 0) {
                pose.pushPose();
                pose.translate(s * HeliModels.INNER_X, HeliModels.WING_Y - 0.4f, HeliModels.WING_Z);
                HeliModels.pod().render(pose.last(), vc, light, OV, -1);
                pose.popPose();
            }
            // On the KA52 each outer station shows a whole pack while any missile remains.
            if (missiles > 0 && k == HeliKind.KA52) {
                pose.pushPose();
                pose.translate(s * HeliModels.OUTER_X, HeliModels.WING_Y - 0.3f, HeliModels.WING_Z);
                HeliModels.vikhrPack().render(pose.last(), vc, light, OV, -1);
                pose.popPose();
            }
        }
        if (missiles > 0 && k != HeliKind.KA52) {
            // other kinds: individual missiles, up to four per side
            for (final float s : new float[]{-1, 1}) {
                // Missiles are split between the sides, with starboard taking the odd one. For 5
                // missiles, port gets 5/2 = 2 and starboard gets 6/2 = 3; for 1, port gets 0 and
                // starboard 1. The cap means counts above 8 still show 8.
                final int perSide = Math.min(4, (missiles + (s > 0 ? 1 : 0)) / 2);
                for (int i = 0; i < perSide; i++) {
                    pose.pushPose();
                    // Missiles alternate 0.13 either side of the outer station, and each pair
                    // drops one row by 0.24. For example, i = 2 goes back to -0.13 and sits 0.24
                    // lower.
                    pose.translate(s * (HeliModels.OUTER_X + (i % 2 == 0 ? -0.13f : 0.13f)),
                            HeliModels.WING_Y - 0.3f - (i / 2) * 0.24f,
                            HeliModels.WING_Z);
                    // The missile is rotated 90° about X, then shifted back along its rotated
                    // local Y by half of k.missile.length, so it straddles the station point.
                    pose.mulPose(Axis.XP.rotationDegrees(90f));
                    pose.translate(0, -k.missile.length / 2f, 0);
                    MissileRenderer.renderStack(pose, buffers, light, k.missile,
                            0, false, 0f);
                    pose.popPose();
                }
            }
        }
    }

    private static void rotorAt(final Mesh rotor, final float hub,
                                final float deg, final PoseStack pose,
                                final VertexConsumer vc, final int light) {
        // The push/pop pair keeps the hub translation and spin from leaking into later parts.
        pose.pushPose();
        pose.translate(0, hub, 0);
        pose.mulPose(Axis.YP.rotationDegrees(deg));
        rotor.render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    // ---- flying entity --------------------------------------------------------

    public static class Renderer extends EntityRenderer<HeliEntity> {
        public Renderer(final EntityRendererProvider.Context ctx) {
            super(ctx);
            // No shadow is drawn under the flying helicopter.
            this.shadowRadius = 0f;
        }

        @Override
        public void render(final HeliEntity h, final float yaw, final float partial,
                           final PoseStack pose, final MultiBufferSource buffers, final int light) {
            final HeliKind k = h.kind();
            pose.pushPose();
            // Yaw uses rotLerp so that interpolation across the ±180° wrap takes the short way.
            // Pitch and bank use plain lerp. Yaw is applied first, so pitch and bank act in the
            // heading frame.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, h.yRotO, h.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, h.pitchCO, h.pitchC)));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, h.bankO, h.bank)));
            // Scaling comes after the rotations, so the model's block units are multiplied by the
            // kind's scale.
            pose.scale(k.scale, k.scale, k.scale);

            final int ph = h.phase();
            // gear is down in phases 0, 7 and 1
            final boolean gear = ph == 0 || ph == 7 || ph == 1;
            // The rotor values are multiplied by 57.3, roughly the number of degrees per radian,
            // before being used as a degree angle.
            final float rotor = Mth.lerp(partial, h.rotorO, h.rotor) * 57.3f;
            draw(k, gear, rotor, h.missiles(), h.rockets(), pose, buffers, light);
            pose.popPose();
            // The base renderer runs after the pop, so anything it adds is drawn outside the
            // helicopter's rotation and scale.
            super.render(h, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(final HeliEntity h) {
            return texture(h.kind());
        }
    }

    // ---- the deployed helipad (block entity) ----------------------------------

    public static class PadRenderer implements BlockEntityRenderer<HelipadBlockEntity> {
        public PadRenderer(final BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(final HelipadBlockEntity be, final float partial,
                           final PoseStack pose, final MultiBufferSource buffers,
                           final int light, final int overlay) {
            if (!be.home()) return;           // not parked here — nothing to draw
            final HeliKind k = be.kind();
            pose.pushPose();
            // The pad model is centred on the block horizontally and lifted 0.125.
            pose.translate(0.5, 0.125, 0.5);
            pose.scale(k.scale, k.scale, k.scale);
            // A parked helicopter is drawn with its gear down, its rotor frozen at 30°, and its
            // stored loadout.
            draw(k, true, 30f, be.missiles(), be.rockets(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(final HelipadBlockEntity be) { return true; }

        @Override
        public int getViewDistance() { return 160; }

        @Override
        public AABB getRenderBoundingBox(final HelipadBlockEntity be) {
            // The culling box covers the parked airframe. For a pad at the origin it spans x and z
            // from -6 to 7 and y from 0 to 5.
            return new AABB(be.getBlockPos()).inflate(6, 0, 6).expandTowards(0, 4, 0);
        }
    }

    // ---- helipad item in hand (inventory + 3rd person) ------------------------

    private static Items items;

    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(final ItemStack stack, final ItemDisplayContext ctx,
                                 final PoseStack pose, final MultiBufferSource buffers,
                                 final int light, final int overlay) {
            // Any stack that is not the AH64 helipad item is drawn as a KA52.
            final HeliKind k = stack.is(AviationRegistry.AH64_HELIPAD_ITEM.get())
                    ? HeliKind.AH64 : HeliKind.KA52;
            pose.pushPose();
            pose.translate(0.5, 0.2, 0.5);
            // A scale of 1/15 shrinks the full-size airframe to item size.
            final float s = 1f / 15f;
            pose.scale(s, s, s);
            // The kind's own missile and rocket counts are used, so the item always shows a full
            // loadout.
            draw(k, true, 30f, k.missiles, k.rockets, pose, buffers, light);
            pose.popPose();
        }
    }

    /**
     * Each call starts a new looping instance bound to h. The KA52 plays slightly lower than other
     * kinds.
     */
    public static void sound(final HeliEntity h) {
        final float basePitch = h.kind() == HeliKind.KA52 ? 0.95F : 1.05F;
        Minecraft.getInstance().getSoundManager().play(new AbstractTickableSoundInstance(
                AviationRegistry.SND_ROTOR.get(), SoundSource.NEUTRAL,
                SoundInstance.createUnseededRandom()) {
            {
                // The sound loops with no delay and starts at the entity's current position.
                this.looping = true;
                this.delay = 0;
                this.volume = 6f;
                this.pitch = basePitch;
                this.x = h.getX();
                this.y = h.getY();
                this.z = h.getZ();
            }

            @Override
            public boolean canStartSilent() { return true; }

            @Override
            public void tick() {
                // Once the entity is removed the loop stops. Until then it follows the entity each
                // tick, and its volume drops to 3 in phase 0.
                if (h.isRemoved()) { stop(); return; }
                this.x = h.getX();
                this.y = h.getY();
                this.z = h.getZ();
                // quieter in phase 0, full volume otherwise
                this.volume = h.phase() == 0 ? 3f : 6f;
            }
        });
    }
}
