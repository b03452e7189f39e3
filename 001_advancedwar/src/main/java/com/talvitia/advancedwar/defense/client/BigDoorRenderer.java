/*
 * Client renderer for big door block entities. It takes the brighter light of the door's own block
 * and a neighbouring probe block, then turns the pose to the door's facing around the block
 * centre. It then hands the door kind and tick-interpolated openness to DoorModels. Because the
 * leaves extend well past the block, it renders off screen, uses a long view distance and sizes
 * its culling box from the kind's width and height.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.door.BigDoorBlockEntity;
import com.talvitia.advancedwar.defense.door.DoorKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Rendert die Torfluegel der Tueren je nach Oeffnungsgrad. */
public class BigDoorRenderer implements BlockEntityRenderer<BigDoorBlockEntity> {

    /**
     * Also used by DefenseClient when drawing door item icons.
     */
    public static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/doors.png");

    public BigDoorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(BigDoorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        DoorKind kind = be.kind();
        Direction facing = be.facing();
        if (be.getLevel() != null) {
            // Hellstes Licht aus eigenem Block und dem Block vor der Front (bzw. darueber) nehmen
            BlockPos probe = kind.horizontal ? be.getBlockPos().above() : be.getBlockPos().relative(facing);
            int ahead = LevelRenderer.getLightColor(be.getLevel(), probe);
            // Block and sky channels are maxed separately. Example: own block 3 and sky 15, probe
            // block 12 and sky 0, gives block 12 and sky 15.
            light = LightTexture.pack(
                    Math.max(LightTexture.block(light), LightTexture.block(ahead)),
                    Math.max(LightTexture.sky(light), LightTexture.sky(ahead)));
        }

        pose.pushPose();
        // Moving to the block centre first makes the following rotation pivot there instead of
        // around the block corner.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Passing partial lets the openness blend between ticks, so the leaves move smoothly
        // between server updates.
        DoorModels.render(kind, be.openness(partial), pose, vc, light);
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(BigDoorBlockEntity be) {
        // Fluegel koennen weit ausserhalb des Blocks liegen
        return true;
    }

    @Override
    public int getViewDistance() {
        // In blocks, so large doors stay visible from far away.
        return 160;
    }

    @Override
    public AABB getRenderBoundingBox(BigDoorBlockEntity be) {
        DoorKind kind = be.kind();
        // Example: width 3 and height 4 give a span of 8. The box then grows 8 blocks on each
        // horizontal side and 6 blocks up and down.
        int span = kind.width * 2 + 2;
        return new AABB(be.getBlockPos()).inflate(span, kind.height + 2, span);
    }
}
