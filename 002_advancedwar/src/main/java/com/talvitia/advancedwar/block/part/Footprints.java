package com.talvitia.advancedwar.block.part;

import com.talvitia.advancedwar.AdvancedWar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The footprints of the big models: which cells around the master each one fills, and with what shape.
 * Read once from {@code footprints.json} in the resources, keyed by block and horizontal facing.
 */
public final class Footprints {

    /** One cell of a footprint: its offset from the master and its shape inside that cell. */
    public record Cell(int dx, int dy, int dz, VoxelShape box) {
    }

    /**
     * A footprint: all its cells, an index of them by offset, and the joined outline of the whole model.
     */
    public record Footprint(List<Cell> cells,Map<Long, Cell> byOffset, VoxelShape outline) {

        /** The cell at this offset, or null if the footprint has none there. */
        @Nullable
        public Cell at(int dx, int dy,int dz) {
            // The key uses the same BlockPos.asLong packing as parse; any change to how offsets
            // are keyed must be made in both places.
            return this.byOffset.get(BlockPos.asLong(dx, dy, dz));
        }
    }

    /**
     * Null until the first call to load, then never reset, so the file is read at most once per
     * run.
     */
    private static Map<Block, Map<String, Footprint>> data;

    private Footprints() {
    }

    /** The footprint of this block state, or null if it has none. */
    @Nullable
    public static Footprint of(BlockState state) {
        Map<String, Footprint> states = load().get(state.getBlock());
        if (states == null) {
            return null;
        }

        // Blocks without a horizontal facing use the single key "-".
        String key = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getName() : "-";
        return states.get(key);
    }

    /**
     * Synchronized so that concurrent first calls wait for one read instead of each parsing the
     * file.
     */
    private static synchronized Map<Block, Map<String, Footprint>> load() {

        if (Footprints.data != null) {
            return Footprints.data;
        }
        // Assigned before reading so that a missing or broken file is not retried: later calls get
        // the empty or partly filled map.
        Footprints.data = new HashMap<>();

        try (InputStream in = Footprints.class.getResourceAsStream("/data/advancedwar/footprints.json")) {

            if (in == null) {
                AdvancedWar.LOGGER.warn("[footprints] no footprints.json: the big models have no parts");
                return Footprints.data;
            }

            JsonObject all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            int n = 0;

            for (Map.Entry<String, JsonElement> entry : all.entrySet()) {

                // An invalid block id throws here, which ends the whole read at the catch below.
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getKey()));
                Map<String, Footprint> states = new HashMap<>();

                for (Map.Entry<String, JsonElement> stateEntry : entry.getValue().getAsJsonObject().entrySet()) {
                    states.put(stateEntry.getKey(), parse(stateEntry.getValue().getAsJsonArray()));
                    n++;
                }
                Footprints.data.put(block, states);
            }
            AdvancedWar.LOGGER.info("[footprints] {} footprints of {} blocks", n, Footprints.data.size());

        } catch (Exception ex) {
            AdvancedWar.LOGGER.error("[footprints] could not read footprints.json", ex);
        }
        return Footprints.data;
    }

    /**
     * Each element holds nine numbers: dx, dy, dz, then the box corners in block units. For
     * example, [1,0,0, 0,0,0, 1,0.5,1] is a bottom half slab one block east of the master. An
     * empty array gives no cells and an empty outline.
     */
    private static Footprint parse(JsonArray array) {

        List<Cell> cells = new ArrayList<>();
        Map<Long, Cell> byOffset = new HashMap<>();
        VoxelShape outline = Shapes.empty();

        for (JsonElement element : array) {

            JsonArray values = element.getAsJsonArray();
            int dx = values.get(0).getAsInt();
            int dy = values.get(1).getAsInt();
            int dz = values.get(2).getAsInt();

            // Each entry: offset, then the box's min and max corners within the cell.
            VoxelShape box = Shapes.box(values.get(3).getAsDouble(), values.get(4).getAsDouble(), values.get(5).getAsDouble(),
                    values.get(6).getAsDouble(), values.get(7).getAsDouble(), values.get(8).getAsDouble());

            Cell cell = new Cell(dx, dy, dz, box);
            cells.add(cell);
            byOffset.put(BlockPos.asLong(dx, dy, dz), cell);
            // Boxes are moved by their offset, so the outline is in the master's coordinates.
            // Joining unoptimized and optimizing once at the end avoids optimizing at every step.
            outline = Shapes.joinUnoptimized(outline, box.move(dx, dy, dz), BooleanOp.OR);
        }

        return new Footprint(cells, byOffset, outline.optimize());
    }
}
