/*
 * Bakes multi-block footprints by drawing each advancedwar block entity with its own renderer into
 * a buffer that keeps only vertex positions, then turning that geometry into per-cell boxes
 * written as JSON. bake walks the block registry and calls capture for each state it bakes.
 * capture renders into a Capture, whose Sink instances collapse every primitive into an
 * axis-aligned box in the shared faces list. It then spreads those boxes over unit cells. capture
 * reads the client's level and its block entity render dispatcher.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Runs each block entity's own renderer in a capture buffer and intersects
 * the drawn faces with the unit cells, writing the result as JSON.
 */
public final class FootprintBaker {

    /** Faces thinner than this along an axis are padded to this thickness. */
    private static final float MIN_THICK = 0.0625F;
    /** A piece this thin in two axes is a rod (cannon, periscope) — never its own collider. */
    private static final float MIN_SIZE = 0.03F;

    private FootprintBaker() {}

    /**
     * The output is one JSON object keyed by block id. Each value maps a facing name, or "-" for
     * blocks without HORIZONTAL_FACING, to an array of cells shaped [x, y, z, x0, y0, z0, x1, y1,
     * z1]. Blocks with no written state are left out and not counted in the logged total, and
     * write failures are logged rather than thrown.
     */
    public static void bake(Path out) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject all = new JsonObject();
        int blocks = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals("advancedwar") || !(block instanceof EntityBlock entityBlock)) {
                continue;
            }
            JsonObject states = new JsonObject();
            List<BlockState> list = new ArrayList<>();
            BlockState def = block.defaultBlockState();
            // Facing blocks are baked once per horizontal direction, giving four states, because
            // the renderer may rotate its geometry by facing; other blocks use only their default
            // state.
            if (def.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    list.add(def.setValue(BlockStateProperties.HORIZONTAL_FACING, d));
                }
            } else {
                list.add(def);
            }
            for (BlockState state : list) {
                Map<Long, float[]> cells = capture(mc, entityBlock, state);
                // A null result means there was no block entity, no renderer or a failed draw. A
                // lone cell at the origin is an ordinary single-block footprint and is not
                // written, so only footprints reaching outside the origin cell end up in the file.
                if (cells == null || cells.isEmpty() || cells.size() == 1 && cells.containsKey(BlockPos.ZERO.asLong())) {
                    continue;
                }
                JsonArray arr = new JsonArray();
                for (Map.Entry<Long, float[]> entry : cells.entrySet()) {
                    BlockPos pos = BlockPos.of(entry.getKey());
                    float[] bounds = entry.getValue();
                    JsonArray cellArr = new JsonArray();
                    cellArr.add(pos.getX());
                    cellArr.add(pos.getY());
                    cellArr.add(pos.getZ());
                    for (float f : bounds) {
                        // Bounds snap to 1/16 of a block: a padded edge at 0.03125 gives
                        // 0.03125*16 = 0.5, which rounds to 1, so 0.0625 is written.
                        float clamped = Math.round(f * 16F) / 16F;
                        cellArr.add(clamped);
                    }
                    arr.add(cellArr);
                }
                String key = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getName() : "-";
                states.add(key, arr);
            }
            if (states.size() > 0) {
                all.add(id.toString(), states);
                blocks++;
            }
        }
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().create().toJson(all), StandardCharsets.UTF_8);
            AdvancedWar.LOGGER.info("[footprints] {} blocks baked into {}", blocks, out.toAbsolutePath());
        } catch (Exception ex) {
            AdvancedWar.LOGGER.error("[footprints] could not write {}", out, ex);
        }
    }

    /** Cell -> merged [x0,y0,z0,x1,y1,z1] in cell-local coordinates, or null on failure. */
    private static Map<Long, float[]> capture(Minecraft mc, EntityBlock entityBlock, BlockState state) {
        // The block entity sits at the origin, so the render output is relative to that block and
        // cell keys are offsets from it.
        BlockEntity be = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        if (be == null) {
            return null;
        }
        be.setLevel(mc.level);
        BlockEntityRenderer renderer = mc.getBlockEntityRenderDispatcher().getRenderer(be);
        if (renderer == null) {
            return null;
        }
        Capture cap = new Capture();
        try {
            // The call uses partial tick 0, an identity PoseStack, full brightness and no overlay;
            // only geometry matters, since Sink discards everything but positions. Any exception
            // skips this state with a warning.
            renderer.render(be, 0F, new PoseStack(), cap, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } catch (Exception ex) {
            AdvancedWar.LOGGER.warn("[footprints] {} would not draw: {}",
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()), ex.toString());
            return null;
        }
        Map<Long, float[]> cells = new TreeMap<>();
        for (float[] face : cap.faces) {
            float[] b = face.clone();
            // Each axis thinner than MIN_THICK is widened about its centre, so a flat quad at y=0
            // becomes y -0.03125..0.03125 and still has volume to clip into a cell.
            for (int axis = 0; axis < 3; axis++) {
                if (b[axis + 3] - b[axis] < MIN_THICK) {
                    float mid = (b[axis] + b[axis + 3]) / 2F;
                    b[axis] = mid - MIN_THICK / 2F;
                    b[axis + 3] = mid + MIN_THICK / 2F;
                }
            }
            int x0 = (int) Math.floor(b[0]);
            int y0 = (int) Math.floor(b[1]);
            int z0 = (int) Math.floor(b[2]);
            // Upper cell indices back off by 1E-4 so a box ending exactly on a boundary does not
            // claim the next cell: b[3]=1.0 gives x1=0, not 1.
            int x1 = (int) Math.floor(b[3] - 1E-4);
            int y1 = (int) Math.floor(b[4] - 1E-4);
            int z1 = (int) Math.floor(b[5] - 1E-4);
            // Skip absurdly large boxes rather than filling thousands of cells.
            if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 4096L) {
                continue;
            }
            for (int x = x0; x <= x1; x++) {
                // Cells below the origin layer (y<0) are never recorded. The padded y=0 quad above
                // spans y0=-1 to y1=0, so only cell y=0 is filled.
                for (int y = Math.max(0, y0); y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        // The box is clipped to this cell and shifted to cell-local 0..1
                        // coordinates. For example, x 0.2..1.8 gives 0.2..1 in cell x=0 and 0..0.8
                        // in cell x=1.
                        float[] in = {
                                Math.max(b[0] - x, 0), Math.max(b[1] - y, 0), Math.max(b[2] - z, 0),
                                Math.min(b[3] - x, 1), Math.min(b[4] - y, 1), Math.min(b[5] - z, 1)};
                        // Zero-width or empty intersections are skipped.
                        if (in[3] <= in[0] || in[4] <= in[1] || in[5] <= in[2]) {
                            continue;
                        }
                        long key = BlockPos.asLong(x, y, z);
                        float[] cur = cells.get(key);
                        // Faces in one cell merge into the union of their boxes, so each cell
                        // keeps a single box; the first array stored is then widened in place.
                        if (cur == null) {
                            cells.put(key, in);
                        } else {
                            for (int a = 0; a < 3; a++) {
                                cur[a] = Math.min(cur[a], in[a]);
                                cur[a + 3] = Math.max(cur[a + 3], in[a + 3]);
                            }
                        }
                    }
                }
            }
        }
        // Drop cells thin in two axes: a rod is no collider.
        cells.values().removeIf(c -> c[3] - c[0] < MIN_SIZE && c[4] - c[1] < MIN_SIZE
                || c[3] - c[0] < MIN_SIZE && c[5] - c[2] < MIN_SIZE
                || c[4] - c[1] < MIN_SIZE && c[5] - c[2] < MIN_SIZE);
        return cells;
    }

    /**
     * Collects every primitive drawn through any buffer as a min/max box in faces, whatever the
     * render type.
     */
    private static final class Capture implements MultiBufferSource {

        final List<float[]> faces = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Vertices per primitive are 4 for quads, 2 for lines and debug lines, and 3 for every
            // other mode.
            int per = type.mode() == VertexFormat.Mode.QUADS ? 4
                    : type.mode() == VertexFormat.Mode.LINES || type.mode() == VertexFormat.Mode.DEBUG_LINES ? 2 : 3;
            return new Sink(per);
        }

        private final class Sink implements VertexConsumer {

            private final int per;
            private int n;
            /**
             * A fresh array starts each primitive, so boxes already in faces are never changed by
             * later vertices. A trailing primitive with fewer than per vertices is never added.
             */
            private float[] box;

            Sink(int per) {
                this.per = per;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                if (n == 0) {
                    box = new float[]{x, y, z, x, y, z};
                } else {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.min(box[2], z);
                    box[3] = Math.max(box[3], x);
                    box[4] = Math.max(box[4], y);
                    box[5] = Math.max(box[5], z);
                }
                if (++n == per) {
                    faces.add(box);
                    n = 0;
                }
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
