/*
 * Replaces the block highlight for any block that has a Footprints entry with that footprint's
 * outline shape, and stops part blocks from spawning hit and destroy particles. init takes the mod
 * event bus: it adds the highlight listener to the game bus and registers the particle-suppressing
 * client extension through the mod bus. onHighlight looks up the footprint and passes its outline
 * to draw, which emits line vertices.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.block.part.Footprints;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Highlights each part by its outline from {@link Footprints}, and suppresses
 * the hit and destroy particles of part blocks.
 */
public final class PartOutline {

    private PartOutline() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(PartOutline::onHighlight);
        // No hit or destroy particles for part blocks.
        modBus.addListener(RegisterClientExtensionsEvent.class, event ->
                event.registerBlock(new IClientBlockExtensions() {

                    @Override
                    public boolean addHitEffects(BlockState state, Level level,
                            HitResult target, ParticleEngine manager) {
                        // Returning true reports the hit effect as handled, so no vanilla hit
                        // particles are spawned for part blocks.
                        return true;
                    }

                    @Override
                    public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos,
                            ParticleEngine manager) {
                        // Returning true here likewise suppresses the vanilla destroy particles.
                        return true;
                    }
                }, new Block[]{ModRegistry.PART.get()}));
    }

    private static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        BlockPos pos = event.getTarget().getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        Footprints.Footprint footprint = Footprints.of(state);
        if (footprint == null) {
            return; // no footprint: vanilla draws its block outline
        }
        // Cancelling stops the vanilla block outline from being drawn alongside the footprint
        // outline.
        event.setCanceled(true);
        // Shape coordinates are block-local, so the block position minus the camera position
        // places them in camera-relative render space.
        Vec3 cam = event.getCamera().getPosition();
        draw(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
                footprint.outline(), pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
    }

    private static void draw(PoseStack pose, VertexConsumer consumer, VoxelShape shape,
            double x, double y, double z) {
        var last = pose.last();
        shape.forAllEdges((x0, y0, z0, x1, y1, z1) -> {
            float dx = (float) (x1 - x0);
            float dy = (float) (y1 - y0);
            float dz = (float) (z1 - z0);
            // Each edge's normal is its unit direction, which the lines render type uses to orient
            // the line. An edge from (0,0,0) to (0,2,0) gets normal (0,1,0).
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            // Each edge gets two vertices, black at 40% alpha, both sharing the same normal.
            consumer.addVertex(last, (float) (x0 + x), (float) (y0 + y), (float) (z0 + z))
                    .setColor(0F, 0F, 0F, 0.4F).setNormal(last, dx, dy, dz);
            consumer.addVertex(last, (float) (x1 + x), (float) (y1 + y), (float) (z1 + z))
                    .setColor(0F, 0F, 0F, 0.4F).setNormal(last, dx, dy, dz);
        });
    }
}
