/*
 * Builds the fixed layouts of the four base kinds by issuing terrain, fills, single blocks, block
 * entities with preset tags, power nodes, comms units, doors and cables into a Plan. Coordinates
 * are centred on the base origin, with y 0 as grade. draw dispatches on the kind to one layout
 * routine. Each routine shapes terrain first, then lays roads, perimeter rings, structures and
 * assets, and finally wires its power Grid once all nodes are in. Many steps fill AIR into shapes
 * drawn just before them, so the order of calls inside a routine decides the result where shapes
 * overlap.
 */
package com.talvitia.advancedwar.base;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.block.SamSiteBlock;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.defense.door.DoorKind;
import com.talvitia.advancedwar.power.PowerKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Fixed block and asset placement for the base kinds, drawn into a {@link Plan}.
 */
final class BaseLayouts {

    private BaseLayouts() {}

    /**
     * Each listed kind maps to one layout routine; any other BaseKind value hits the empty
     * default, and this method then draws nothing.
     */
    static void draw(Plan p, BaseKind kind) {
        switch (kind) {
            case OUTPOST -> outpost(p);
            case BATTALION -> battalion(p);
            case BRIGADE -> brigade(p);
            case GARRISON -> garrison(p);
            default -> {}
        }
    }

    // ------------------------------------------------------------- materials

    private static BlockState mod(String id) { return Plan.mod(id); }
    /**
     * Vanilla states are built once when the class loads and shared by every layout; variants such
     * as the hanging lantern are derived with setValue.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState PATH = Blocks.DIRT_PATH.defaultBlockState();
    private static final BlockState ASPHALT = Blocks.GRAY_CONCRETE.defaultBlockState();
    private static final BlockState MARKING = Blocks.WHITE_CONCRETE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState LOG = Blocks.SPRUCE_LOG.defaultBlockState();
    private static final BlockState PLANKS = Blocks.SPRUCE_PLANKS.defaultBlockState();
    private static final BlockState WOOD_SLAB = Blocks.SPRUCE_SLAB.defaultBlockState();
    private static final BlockState POST = Blocks.SPRUCE_FENCE.defaultBlockState();
    private static final BlockState LANTERN = Blocks.LANTERN.defaultBlockState();
    private static final BlockState HANGING_LANTERN =
            Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    private static final BlockState PANE = Blocks.GLASS_PANE.defaultBlockState();
    private static final BlockState TANK = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
    private static final BlockState IRON = Blocks.IRON_BLOCK.defaultBlockState();

    /**
     * Unlike the vanilla fields above, each mod block is fetched through Plan.mod on every call by
     * id.
     */
    private static BlockState sandbags() { return mod("sandbags"); }
    private static BlockState sandbagSlab() { return mod("sandbag_slab"); }
    private static BlockState concrete() { return mod("concrete_block"); }
    private static BlockState concreteSlab() { return mod("concrete_slab"); }
    private static BlockState reinforced() { return mod("reinforced_concrete"); }
    private static BlockState reinforcedSlab() { return mod("reinforced_concrete_slab"); }
    private static BlockState armour() { return mod("armor_plate"); }
    private static BlockState bunker() { return mod("bunker_concrete"); }
    private static BlockState antinuke() { return mod("antinuke_plate"); }
    private static BlockState gabion() { return mod("gabion"); }
    private static BlockState wire() { return mod("barbed_wire"); }
    private static BlockState slitPane() { return mod("armored_glass_pane"); }
    private static BlockState camoNet() { return mod("camo_net"); }

    // -------------------------------------------------------- block entities

    private static CompoundTag tag(Object... kv) {
        // Reads alternating key/value arguments, so tag("Ammo", 680, "Mode", "hostile") gives an
        // int Ammo and a string Mode. A key that isn't a String makes the cast throw. A trailing
        // key with no value is dropped by the i + 1 bound, and a value of any other type, null
        // included, is skipped without error.
        CompoundTag t = new CompoundTag();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer n) t.putInt(k, n);
            else if (v instanceof Boolean b) t.putBoolean(k, b);
            else if (v instanceof String s) t.putString(k, s);
            else if (v instanceof byte[] bytes) t.putByteArray(k, bytes);
            else if (v instanceof CompoundTag c) t.put(k, c);
            else if (v instanceof ListTag l) t.put(k, l);
        }
        return t;
    }

    /**
     * Callers pass bare item names and the namespace is prefixed here, so stack("grad_missile",
     * 40) gives id advancedwar:grad_missile with count 40.
     */
    private static CompoundTag stack(String item, int count) {
        CompoundTag c = new CompoundTag();
        c.putString("id", "advancedwar:" + item);
        c.putInt("count", count);
        return c;
    }

    /**
     * Ammo comes from the looked-up block's own capacity when that block is a SamSiteBlock, and
     * otherwise falls back to 4. The launcher always goes at grade, facing north, with asset byte
     * 1 and mode hostile.
     */
    private static void sam(Plan p, int x, int z, String id) {
        BlockState s = p.mod(id, Direction.NORTH);
        int cap = s.getBlock() instanceof SamSiteBlock b ? b.capacity() : 4;
        p.be(x, 0, z, s, (byte) 1, tag("Ammo", cap, "Mode", "hostile"));
    }

    /**
     * Only the exact id "pantsir" gets a Missiles count alongside 1400 rounds. Every other id,
     * such as gepard, gets 680 rounds and no Missiles key.
     */
    private static void gun(Plan p, int x, int z, String id) {
        boolean pantsir = id.equals("pantsir");
        p.be(x, 0, z, p.mod(id, Direction.NORTH), (byte) 2,
                pantsir ? tag("Ammo", 1400, "Missiles", 12, "Mode", "hostile")
                        : tag("Ammo", 680, "Mode", "hostile"));
    }

    /**
     * Loaded comes from kind.capacity(false), so the caller must keep the block id and the
     * MlrsKind in step. Nothing here checks that they agree.
     */
    private static void mlrs(Plan p, int x, int z, String id, MlrsKind kind) {
        p.be(x, 0, z, p.mod(id, Direction.NORTH), (byte) 5, tag("Loaded", kind.capacity(false)));
    }

    /**
     * "_missile" is appended before stack adds the namespace, so pad(..., "iskander", ...) loads
     * one advancedwar:iskander_missile. Unlike the other asset helpers, this one takes y and the
     * asset byte from the caller, which lets the garrison silo put its pad deep below grade.
     */
    private static void pad(Plan p, int x, int y, int z, String missile, byte asset) {
        p.be(x, y, z, mod("launch_pad"), asset, tag("Missile", stack(missile + "_missile", 1)));
    }

    private static void geran(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("geran_launcher", Direction.NORTH), (byte) 7, tag("Loaded", 5));
    }

    /**
     * Passes null as the tag, as finder, decoy and fvu also do, where the other asset helpers pass
     * preset data.
     */
    private static void post(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("ad_command_post", Direction.NORTH), (byte) 3, null);
    }

    private static void ew(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("ew_dome", Direction.NORTH), (byte) 4, tag("On", true));
    }

    /**
     * Starts switched on with 8 rounds under asset byte 10.
     */
    private static void interceptors(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("interceptor_station", Direction.NORTH), (byte) 10,
                tag("On", true, "Ammo", 8));
    }

    private static void finder(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("direction_finder", Direction.NORTH), (byte) 12, null);
    }

    /**
     * Loaded is a three-entry byte array with every entry zero.
     */
    private static void catapult(Plan p, int x, int z) {
        p.be(x, 0, z, p.mod("orlan_catapult", Direction.NORTH), (byte) 11,
                tag("Loaded", new byte[] {0, 0, 0}));
    }

    /**
     * Decoys and fvu pass asset byte -1, the same value stores uses for chests, instead of a
     * positive code.
     */
    private static void decoy(Plan p, int x, int z, String id) {
        p.be(x, 0, z, p.mod(id, Direction.NORTH), (byte) -1, null);
    }

    private static void fvu(Plan p, int x, int y, int z) {
        p.be(x, y, z, p.mod("filter_ventilation", Direction.NORTH), (byte) -1, null);
    }

    /**
     * Takes item/count pairs and puts them in consecutive slots, so ("grad_missile", 64,
     * "grad_missile", 64) fills slots 0 and 1 with 64 each. Each item must be a String followed by
     * an Integer, or the casts throw, and an unpaired last item is ignored. The facing goes
     * through p.turn before it is set on the chest.
     */
    private static void stores(Plan p, int x, int y, int z, Direction local, Object... items) {
        ListTag list = new ListTag();
        for (int i = 0; i + 1 < items.length; i += 2) {
            CompoundTag c = stack((String) items[i], (Integer) items[i + 1]);
            // The pair index becomes the slot number; for example i = 4 gives slot 2.
            c.putByte("Slot", (byte) (i / 2));
            list.add(c);
        }
        BlockState chest = Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, p.turn(local));
        p.be(x, y, z, chest, (byte) -1, tag("Items", list));
    }

    // ------------------------------------------------------ power auto-wiring

    /**
     * Wires the node list into a tree: each step links the cheapest outside node
     * within rated span of a tree node, strongly preferring links between two
     * low-voltage nodes. Nodes that can't be reached are reported and left unwired.
     */
    private static final class Grid {
        private record Node(int x, int y, int z, PowerKind kind) {}
        /**
         * Insertion order matters here. Node 0 is the root that wire grows the tree from, and
         * every layout adds a diesel first.
         */
        private final List<Node> nodes = new ArrayList<>();

        void add(Plan p, int x, int z, PowerKind kind, Direction local) {
            add(p, x, 0, z, kind, local);
        }

        /**
         * The power block is placed at once, but links are made only by wire. Every node must
         * therefore be added before wire runs, and a node added afterwards is never linked.
         */
        void add(Plan p, int x, int y, int z, PowerKind kind, Direction local) {
            p.power(x, y, z, kind, local);
            nodes.add(new Node(x, y, z, kind));
        }

        /**
         * Grows a tree from node 0 in the manner of Prim's algorithm. Each round checks every pair
         * of one in-tree node and one outside node, keeps the cheapest pair whose distance fits
         * its span, links that pair and marks the new node in. Each round scans n² pairs, so a
         * full run is cubic in the node count.
         */
        void wire(Plan p) {
            int n = nodes.size();
            // With zero or one node there is nothing to link.
            if (n < 2) return;
            boolean[] in = new boolean[n];
            in[0] = true;
            // added counts the nodes already in the tree, so at most n - 1 rounds run, and each
            // round brings in exactly one node.
            for (int added = 1; added < n; added++) {
                int bi = -1;
                int bj = -1;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    if (!in[i]) continue;
                    for (int j = 0; j < n; j++) {
                        if (in[j]) continue;
                        Node a = nodes.get(i);
                        Node b = nodes.get(j);
                        // A span of zero or less means the two kinds never link, because of the
                        // span > 0 test below.
                        int span = PowerKind.span(a.kind, b.kind);
                        // Straight-line distance in three dimensions, so a height difference
                        // counts too, as with the garrison's battery 16 blocks under grade.
                        double d = Math.sqrt(sq(a.x - b.x) + sq(a.y - b.y) + sq(a.z - b.z));
                        // The 1000 penalty means a pair with a non-lv node wins only when no
                        // lv-to-lv pair in reach is cheaper. For example, two lv nodes 12 apart
                        // cost 12, while a pair with one non-lv node 3 apart costs 1003.
                        double cost = d + ((a.kind.lv && b.kind.lv) ? 0 : 1000);
                        // The distance must be at most span - 0.75, so a span of 16 admits
                        // distances up to 15.25. On equal cost the first pair found is kept,
                        // because the test is strict.
                        if (span > 0 && d <= span - 0.75 && cost < best) {
                            best = cost;
                            bi = i;
                            bj = j;
                        }
                    }
                }
                // If no in-tree node reaches any outside node, no later round could either, since
                // the tree has not changed. Wiring therefore stops and logs n - added unwired
                // nodes; for example, 10 nodes with 7 in the tree log 3. Links already made stay
                // in the plan.
                if (bi < 0) {
                    AdvancedWar.LOGGER.warn("[base] {} power node(s) out of reach of the grid", n - added);
                    return;
                }
                in[bj] = true;
                Node a = nodes.get(bi);
                Node b = nodes.get(bj);
                // Each wire runs from the existing tree node to the newly added one.
                p.wire(a.x, a.y, a.z, b.x, b.y, b.z);
            }
        }

        private static double sq(double v) {
            return v * v;
        }
    }

    // ----------------------------------------------------------- shared works

    private static void road(Plan p, int x0, int z0, int x1, int z1, BlockState s) {
        // Both corners are inclusive, so road(p, -1, -22, 1, 10, PATH) lays a strip three blocks
        // wide.
        p.fill(x0, -1, z0, x1, -1, z1, s); // just below grade
    }

    /**
     * Draws four walls of half-size r, from y 0 up to h - 1. The north (-z) wall is split, leaving
     * x from -gate to gate open; for example, gate 2 leaves a five-block gap. The west and east
     * runs cover the corners again after the north and south runs.
     */
    private static void perimeter(Plan p, int r, int h, int gate, BlockState s) {
        p.fill(-r, 0, -r, -gate - 1, h - 1, -r, s);
        p.fill(gate + 1, 0, -r, r, h - 1, -r, s);
        p.fill(-r, 0, r, r, h - 1, r, s);
        p.fill(-r, 0, -r, -r, h - 1, r, s);
        p.fill(r, 0, -r, r, h - 1, r, s);
    }

    /** Sandbag ring around an asset, with a five-wide opening in the +z side. */
    private static void revetment(Plan p, int cx, int cz, int hx, int hz, int h) {
        // Walls the box of half-extents hx by hz around (cx, cz), h layers high from grade. The +z
        // wall stops at cx - 3 and resumes at cx + 3, leaving cx - 2 to cx + 2 open. For example,
        // h = 2 around an S400 gives a two-high ring 13 blocks across.
        BlockState s = sandbags();
        p.fill(cx - hx, 0, cz - hz, cx + hx, h - 1, cz - hz, s);
        p.fill(cx - hx, 0, cz - hz, cx - hx, h - 1, cz + hz, s);
        p.fill(cx + hx, 0, cz - hz, cx + hx, h - 1, cz + hz, s);
        p.fill(cx - hx, 0, cz + hz, cx - 3, h - 1, cz + hz, s);
        p.fill(cx + 3, 0, cz + hz, cx + hx, h - 1, cz + hz, s);
    }

    /** Camo net at height y, held up by fence posts at its corners. */
    private static void net(Plan p, int x0, int z0, int x1, int z1, int y) {
        // Posts rise from grade to y - 1 and stop just under the net. Only the four corners get
        // posts, so net(p, 5, 2, 15, 14, 5) hangs an 11 by 13 sheet on four posts that are 5
        // blocks tall.
        p.fill(x0, y, z0, x1, y, z1, camoNet());
        for (int[] c : new int[][] {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            p.fill(c[0], 0, c[1], c[0], y - 1, c[1], POST);
        }
    }

    /** Watch tower: log legs on a 5x5 footprint, deck, sandbag rail, slab roof, ladder south. */
    private static void tower(Plan p, int x, int z) {
        // The legs are nine blocks tall, y 0 to 8, so they reach up to the roof slabs at y 9. The
        // deck is at y 5, and the sandbag rail at y 6 covers the north, west and east edges and
        // leaves the south edge open for the ladder.
        for (int[] c : new int[][] {{x - 2, z - 2}, {x + 2, z - 2}, {x - 2, z + 2}, {x + 2, z + 2}}) {
            p.fill(c[0], 0, c[1], c[0], 8, c[1], LOG);
        }
        p.fill(x - 2, 5, z - 2, x + 2, 5, z + 2, PLANKS); // platform deck
        p.fill(x - 2, 6, z - 2, x + 2, 6, z - 2, sandbags()); // sandbag rail on three sides
        p.fill(x - 2, 6, z - 2, x - 2, 6, z + 2, sandbags());
        p.fill(x + 2, 6, z - 2, x + 2, 6, z + 2, sandbags());
        p.fill(x - 2, 9, z - 2, x + 2, 9, z + 2, WOOD_SLAB); // cab roof
        // Ladder on the south face.
        p.fill(x, 0, z + 2, x, 4, z + 2, LOG);
        // The south-facing ladder at z + 3 rests against the log column set just before it in the
        // south edge, and it climbs to the deck height at y 5.
        p.fill(x, 0, z + 3, x, 5, z + 3,
                Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        // Hangs just under the roof slab, at the centre of the cab.
        p.set(x, 8, z, HANGING_LANTERN);
    }

    /** Row of obstacles every third block, skipping the road. */
    private static void obstacles(Plan p, int x0, int x1, int z, int road, String id) {
        // Places obstacles at x0, x0 + 3 and so on up to x1, skipping any with |x| no greater than
        // road. This assumes the road is centred on x = 0. For example, obstacles(p, -9, 9, -21,
        // 3, ...) places only at -9, -6, 6 and 9.
        for (int x = x0; x <= x1; x += 3) {
            if (Math.abs(x) > road) p.set(x, 0, z, mod(id));
        }
    }

    /**
     * Both halves share one facing; the lower half goes at y and the upper half at y + 1, so the
     * block above is overwritten too.
     */
    private static void door(Plan p, int x, int y, int z, Direction local) {
        BlockState d = mod("armored_door").setValue(DoorBlock.FACING, local);
        p.set(x, y, z, d.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(x, y + 1, z, d.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /**
     * The foot goes at (x, z) and the head one step toward local, so NORTH puts the head at z - 1
     * and the bed reaches one block past the given point.
     */
    private static void bed(Plan p, int x, int y, int z, Direction local) {
        BlockState b = Blocks.GREEN_BED.defaultBlockState().setValue(BedBlock.FACING, local);
        p.set(x, y, z, b.setValue(BedBlock.PART, BedPart.FOOT));
        p.set(x + local.getStepX(), y, z + local.getStepZ(), b.setValue(BedBlock.PART, BedPart.HEAD));
    }

    /** Sandbagged dugout: pit two below grade, log and sandbag roof, stair entrance south. */
    private static void dugout(Plan p, int x0, int z0, int x1, int z1) {
        // The pit covers only x0..x1 by z0..z1 and is three layers deep, counting the grade layer.
        // The ring, roof and ramp all sit one block outside that box.
        p.fill(x0, -2, z0, x1, 0, z1, AIR); // open pit
        // Sandbag ring at grade.
        p.fill(x0 - 1, 0, z0 - 1, x1 + 1, 0, z0 - 1, sandbags());
        p.fill(x0 - 1, 0, z0 - 1, x0 - 1, 0, z1 + 1, sandbags());
        p.fill(x1 + 1, 0, z0 - 1, x1 + 1, 0, z1 + 1, sandbags());
        p.fill(x0 - 1, 0, z1 + 1, x1 + 1, 0, z1 + 1, sandbags());
        // Log roof under a layer of sandbag slabs.
        p.fill(x0 - 1, 1, z0 - 1, x1 + 1, 1, z1 + 1, LOG.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        p.fill(x0 - 1, 2, z0 - 1, x1 + 1, 2, z1 + 1, sandbagSlab());
        // Integer midpoint, truncated toward zero; for example, x0 0 and x1 4 give 2.
        int cx = (x0 + x1) / 2;
        // This cut runs after the ring and roof are placed. It removes the ring block at z1 + 1
        // and opens the block beyond it, at y -1 to 0, for the ramp.
        p.fill(cx, -1, z1 + 1, cx, 0, z1 + 2, AIR); // ramp notch through the ring
        // Two steps lead south out of the pit: one at y -2 just past the pit edge, and the next at
        // y -1 one block further on.
        p.set(cx, -2, z1 + 1, Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        p.set(cx, -1, z1 + 2, Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        p.set(cx, 0, z1 + 1, AIR);
        // Setting HANGING back to false gives a standing lantern, placed on the lowest cleared
        // layer in the x0, z0 corner.
        p.set(x0, -2, z0, HANGING_LANTERN.setValue(LanternBlock.HANGING, false));
    }

    /** Concrete bunker under a grass roof: firing slits north, door south. */
    private static void bunker2(Plan p, int x0, int z0, int x1, int z1) {
        BlockState c = concrete();
        // The shell extends one block past the footprint on every side, from y -1 to 3. The room
        // is then cleared at y 0 to 2, leaving y -1 as its floor.
        p.walls(x0 - 1, -1, z0 - 1, x1 + 1, 3, z1 + 1, c);
        p.fill(x0, 0, z0, x1, 2, z1, AIR);
        // Reinforced roof deck carrying the grass cover.
        p.fill(x0 - 1, 3, z0 - 1, x1 + 1, 3, z1 + 1, reinforced());
        p.fill(x0 - 1, 4, z0 - 1, x1 + 1, 4, z1 + 1, GRASS);
        // Slits go at x0 + 1, x0 + 4 and so on, strictly inside x1, at y 1 in the north wall.
        for (int x = x0 + 1; x < x1; x += 3) p.set(x, 1, z0 - 1, slitPane());
        int cx = (x0 + x1) / 2;
        // The lower half sits at y 0 in the south shell wall; the upper half at y 1 is the only
        // other block it overwrites.
        door(p, cx, 0, z1 + 1, Direction.SOUTH); // armoured door in the rear face
        p.set(cx, 2, z0, HANGING_LANTERN);
    }

    /** Buried bunker: double reinforced shell, armoured roof, earth mound, stair entrance south. */
    private static void bunker3(Plan p, int x0, int z0, int x1, int z1) {
        BlockState rc = reinforced();
        // The outer shell runs from y -4 to 3, two blocks out, and the inner one from y -3 to 2,
        // one block out. Clearing y -2 to 0 then leaves the inner shell's y -3 layer as the floor.
        p.walls(x0 - 2, -4, z0 - 2, x1 + 2, 3, z1 + 2, rc); // outer shell
        p.walls(x0 - 1, -3, z0 - 1, x1 + 1, 2, z1 + 1, rc); // inner shell
        p.fill(x0, -2, z0, x1, 0, z1, AIR);
        // Above the room, the roof is an armour layer at y 1 under reinforced concrete at y 2. The
        // dirt at y 4 and the grass at y 5 reach past the outer shell to form the mound.
        p.fill(x0 - 1, 1, z0 - 1, x1 + 1, 1, z1 + 1, armour());
        p.fill(x0 - 1, 2, z0 - 1, x1 + 1, 2, z1 + 1, rc);
        p.fill(x0 - 3, 4, z0 - 3, x1 + 3, 4, z1 + 3, DIRT); // earth cover
        p.fill(x0 - 2, 5, z0 - 2, x1 + 2, 5, z1 + 2, GRASS);
        p.fill(x0 - 4, 0, z0 - 4, x1 + 4, 0, z0 - 3, GRASS); // grass strip along the north side
        // Entrance cut through the mound on the south.
        int cx = (x0 + x1) / 2;
        // Opens a corridor from the south shell out to z1 + 4, at room height y -2 to 0, through
        // both shells.
        p.fill(cx, -2, z1 + 1, cx, 0, z1 + 4, AIR);
        door(p, cx, -2, z1 + 1, Direction.SOUTH);
        p.set(cx, -3, z1 + 3, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        p.fill(cx, -2, z1 + 2, cx, -2, z1 + 2, AIR);
        p.set(cx, -2, z1 + 4, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        p.set(cx, -1, z1 + 5, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        // The flanks line the corridor on both sides from z1 + 3 to z1 + 5, holding back the dirt
        // cover.
        p.fill(cx - 1, -2, z1 + 3, cx - 1, 0, z1 + 5, rc); // flank walls of the approach
        p.fill(cx + 1, -2, z1 + 3, cx + 1, 0, z1 + 5, rc);
        p.set(x0, 0, z0, HANGING_LANTERN);
        p.set(x1, 0, z1, HANGING_LANTERN);
    }

    /** Concrete barracks: windows in both long walls, door north, beds along the south wall. */
    private static void barracks(Plan p, int x0, int z0, int x1, int z1) {
        BlockState c = concrete();
        // Unlike the bunkers, the shell sits on the given corners with no extra border, from y -1
        // to 4. The room is cleared one block in, at y 0 to 3, and y 4 becomes double slabs.
        p.walls(x0, -1, z0, x1, 4, z1, c);
        p.fill(x0 + 1, 0, z0 + 1, x1 - 1, 3, z1 - 1, AIR);
        p.fill(x0, 4, z0, x1, 4, z1, concreteSlab().setValue(SlabBlock.TYPE, SlabType.DOUBLE));
        // Windows go at x0 + 2, every third x while x < x1 - 1, two high, in both the north and
        // south walls.
        for (int x = x0 + 2; x < x1 - 1; x += 3) {
            p.fill(x, 1, z0, x, 2, z0, PANE);
            p.fill(x, 1, z1, x, 2, z1, PANE);
        }
        int cx = (x0 + x1) / 2;
        door(p, cx, 0, z0, Direction.NORTH);
        for (int x = x0 + 2; x < x1 - 1; x += 3) {
            // Beds use the window columns, with the foot at z1 - 2 and the head toward north.
            // Columns less than 2 from cx get no bed. For x0 6, x1 18 and cx 12, the columns are
            // 8, 11 and 14, and beds go only at 8 and 14.
            if (Math.abs(x - cx) >= 2) bed(p, x, 0, z1 - 2, Direction.NORTH);
        }
        // Lanterns go every fifth x from x0 + 3, along the room's middle z line, at y 3 just below
        // the roof.
        for (int x = x0 + 3; x < x1 - 1; x += 5) p.set(x, 3, (z0 + z1) / 2, HANGING_LANTERN);
    }

    /** Fuel point: two tanks on fence stilts inside a sandbag berm. */
    private static void fuel(Plan p, int x0, int z0) {
        // There are two tanks, at x0 + 2 and x0 + 6, each two wide and running z0 + 1 to z0 + 6.
        // Fence posts fill y 0 under tank blocks at y 1 and 2.
        for (int t = 0; t < 2; t++) {
            int x = x0 + 2 + t * 4;
            p.fill(x, 0, z0 + 1, x + 1, 0, z0 + 6, POST); // stilts
            p.fill(x, 1, z0 + 1, x + 1, 2, z0 + 6, TANK); // 2x6x2 tank
            p.set(x, 3, z0 + 3, Blocks.IRON_TRAPDOOR.defaultBlockState());
        }
        BlockState s = sandbags();
        // The berm is a one-high ring on the 10 by 8 outline x0..x0 + 9, z0..z0 + 7, around both
        // tanks.
        p.fill(x0, 0, z0, x0 + 9, 0, z0, s); // berm
        p.fill(x0, 0, z0 + 7, x0 + 9, 0, z0 + 7, s);
        p.fill(x0, 0, z0, x0, 0, z0 + 7, s);
        p.fill(x0 + 9, 0, z0, x0 + 9, 0, z0 + 7, s);
    }

    /**
     * A three-high post with a standing lantern on top at y 3.
     */
    private static void lamp(Plan p, int x, int z) {
        p.fill(x, 0, z, x, 2, z, POST);
        p.set(x, 3, z, LANTERN);
    }

    // --------------------------------------------------------------- outpost

    private static void outpost(Plan p) {
        // Terrain goes first so that every later road, wall and pit is drawn over it.
        p.terrain(BaseKind.OUTPOST.half, 6, GRASS);
        road(p, -1, -22, 1, 10, PATH);
        // A sandbag ring two high at radius 20 with a five-wide gate, then a one-high wire ring at
        // 22. Its gate of 3 leaves x -3 to 3 open.
        perimeter(p, 20, 2, 2, sandbags());
        perimeter(p, 22, 1, 3, wire());
        // The hedgehogs stand at z -21, between the two rings, and skip |x| up to 3 to keep clear
        // of the gap.
        obstacles(p, -9, 9, -21, 3, "czech_hedgehog");
        gun(p, -10, -9, "pantsir");
        revetment(p, -10, -9, 5, 5, 1);
        mlrs(p, 10, 8, "grad_mlrs", MlrsKind.GRAD);
        revetment(p, 10, 8, 5, 7, 1);
        // Covers x 5 to 15 and z 2 to 14, spanning the Grad at (10, 8) and its revetment.
        net(p, 5, 2, 15, 14, 5);
        decoy(p, -13, 13, "decoy_grad");
        tower(p, 15, -15);
        // The diesel added first is the tree root. Wiring waits until the end, after the dugout
        // and stores.
        Grid g = new Grid();
        g.add(p, 15, -11, PowerKind.DIESEL, Direction.WEST);
        g.add(p, -4, -11, PowerKind.POLE, Direction.NORTH);
        g.add(p, 3, 7, PowerKind.POLE, Direction.NORTH);
        g.add(p, -9, 9, PowerKind.POLE, Direction.NORTH);
        p.comms(-15, 0, 15, CommsKind.RADIO, Direction.EAST);
        dugout(p, 0, 11, 4, 15);
        // The terminal and the chest sit at y -2, on the lowest cleared layer of the dugout drawn
        // just before them.
        p.comms(2, -2, 12, CommsKind.TERMINAL, Direction.NORTH);
        stores(p, 4, -2, 15, Direction.WEST, "grad_missile", 40);
        g.wire(p);
    }

    // -------------------------------------------------------------- battalion

    private static void battalion(Plan p) {
        int h = BaseKind.BATTALION.half;
        p.terrain(h, 8, GRASS);
        // The spine starts at -h, the edge of the terrain, and stops at z 28 past the operations
        // bunker. The cross road spans x -30 to 30.
        road(p, -2, -h, 2, 28, GRAVEL);
        road(p, -30, -1, 30, 1, GRAVEL);
        // A gabion wall at 35 with x -3 to 3 open, then wire at 37 with x -4 to 4 open. The dragon
        // teeth at z -38 skip the same x -4 to 4.
        perimeter(p, 35, 2, 3, gabion());
        perimeter(p, 37, 2, 4, wire());
        obstacles(p, -18, 18, -38, 4, "dragon_teeth");
        tower(p, -31, -31);
        tower(p, 31, -31);
        // Air defence: S400, Pantsir, command post under a net, EW dome.
        sam(p, -20, -20, "s400_launcher");
        revetment(p, -20, -20, 6, 6, 2);
        gun(p, 20, -22, "pantsir");
        revetment(p, 20, -22, 5, 5, 1);
        post(p, -22, 3);
        revetment(p, -22, 3, 4, 4, 1);
        // Spans x -26 to -18 and z -1 to 7, over the command post at (-22, 3) and its revetment.
        net(p, -26, -1, -18, 7, 6);
        ew(p, 22, 5);
        dugout(p, -30, -12, -27, -9);
        dugout(p, 27, -14, 30, -11);
        // Rocket row: two GRAD launchers under nets, a Geran launcher to the west.
        mlrs(p, 14, 24, "grad_mlrs", MlrsKind.GRAD);
        mlrs(p, 27, 24, "grad_mlrs", MlrsKind.GRAD);
        // Each net spans one Grad launcher, at x 14 and 27 on z 24.
        net(p, 9, 17, 19, 31, 5);
        net(p, 22, 17, 32, 31, 5);
        geran(p, -14, 24);
        revetment(p, -14, 24, 4, 6, 1);
        decoy(p, -6, -27, "decoy_s400");
        decoy(p, 30, 12, "decoy_grad");
        // Command post and operations bunker.
        p.comms(0, 0, 12, CommsKind.HQ, Direction.NORTH);
        revetment(p, 0, 12, 4, 4, 1);
        // The room is x -3 to 3 by z 22 to 26, and the terminal and chest at y 0 are placed inside
        // it.
        bunker2(p, -3, 22, 3, 26);
        p.comms(-1, 0, 23, CommsKind.TERMINAL, Direction.NORTH);
        stores(p, 2, 0, 23, Direction.WEST, "grad_missile", 64, "grad_missile", 64);
        p.comms(-30, 0, 30, CommsKind.RADIO, Direction.EAST);
        barracks(p, 6, -12, 18, -5);
        // Power grid rooted at the diesel generators.
        Grid g = new Grid();
        g.add(p, 30, 31, PowerKind.DIESEL, Direction.WEST);
        g.add(p, 33, 31, PowerKind.DIESEL, Direction.WEST);
        g.add(p, 25, 31, PowerKind.BATTERY, Direction.WEST);
        g.add(p, 6, 20, PowerKind.POLE, Direction.NORTH);
        g.add(p, 6, 12, PowerKind.POLE, Direction.NORTH);
        g.add(p, 14, 6, PowerKind.POLE, Direction.NORTH);
        g.add(p, 13, -16, PowerKind.POLE, Direction.NORTH);
        g.add(p, -14, 3, PowerKind.POLE, Direction.NORTH);
        g.add(p, -13, -15, PowerKind.POLE, Direction.NORTH);
        g.add(p, -22, 26, PowerKind.POLE, Direction.NORTH);
        g.wire(p);
        lamp(p, 3, -30);
        lamp(p, -3, -30);
    }

    // --------------------------------------------------------------- brigade

    private static void brigade(Plan p) {
        int h = BaseKind.BRIGADE.half;
        p.terrain(h, 10, GRASS);
        // Three asphalt roads: the gate spine from the edge to z 46, a cross road, and a southern
        // road at z 38 to 40.
        road(p, -2, -h, 2, 46, ASPHALT);
        road(p, -50, -1, 50, 1, ASPHALT);
        road(p, -50, 38, 50, 40, ASPHALT);
        // A concrete wall four high, open at x -3 to 3. The reinforced posts then fill x -3 and x
        // 3, leaving x -2 to 2 under the lintel at y 5 for the blast gate.
        perimeter(p, 55, 4, 3, concrete());
        // Main gate: blast gate in a reinforced frame.
        p.fill(-3, 0, -55, -3, 5, -55, reinforced());
        p.fill(3, 0, -55, 3, 5, -55, reinforced());
        p.fill(-3, 5, -55, 3, 5, -55, reinforced());
        p.door(0, 0, -55, DoorKind.BLAST_GATE, Direction.NORTH);
        perimeter(p, 57, 2, 5, wire());
        obstacles(p, -30, 30, -58, 5, "dragon_teeth");
        // The towers stand at (±50, ±50), inside the wall at radius 55.
        for (int[] c : new int[][] {{-50, -50}, {50, -50}, {-50, 50}, {50, 50}}) tower(p, c[0], c[1]);
        // Two S400s in the north corners.
        sam(p, -32, -34, "s400_launcher");
        revetment(p, -32, -34, 6, 6, 2);
        sam(p, 32, -34, "s400_launcher");
        revetment(p, 32, -34, 6, 6, 2);
        // Two Pantsirs on the flanks, then the command post, EW dome and interceptors.
        gun(p, -44, -8, "pantsir");
        revetment(p, -44, -8, 5, 5, 1);
        gun(p, 44, -8, "pantsir");
        revetment(p, 44, -8, 5, 5, 1);
        post(p, 0, -24);
        revetment(p, 0, -24, 4, 4, 1);
        ew(p, -14, -24);
        interceptors(p, 14, -24);
        dugout(p, -42, -26, -39, -23);
        dugout(p, 39, -26, 42, -23);
        // Counter-battery direction finders.
        finder(p, -40, -48);
        finder(p, 40, -48);
        // Command cluster: HQ and satcom cabled to terminals in the buried bunker.
        p.comms(-8, 0, 10, CommsKind.HQ, Direction.NORTH);
        p.comms(8, 0, 10, CommsKind.SATCOM, Direction.NORTH);
        bunker3(p, -3, 18, 3, 22);
        p.comms(-2, -2, 19, CommsKind.TERMINAL, Direction.NORTH);
        p.comms(2, -2, 19, CommsKind.TERMINAL, Direction.NORTH);
        fvu(p, 3, -2, 22);
        p.cable(-8, 0, 10, -2, -2, 19);
        p.cable(8, 0, 10, 2, -2, 19);
        catapult(p, 22, 10);
        // Rocket pads under nets: Tornado, GRAD, TOS.
        mlrs(p, -42, 28, "tornado_mlrs", MlrsKind.TORNADO);
        mlrs(p, -28, 28, "grad_mlrs", MlrsKind.GRAD);
        mlrs(p, -14, 28, "tos", MlrsKind.TOS);
        net(p, -48, 21, -36, 35, 5);
        net(p, -34, 21, -22, 35, 5);
        net(p, -20, 21, -8, 35, 5);
        // Iskander pad, then the Geran launcher.
        pad(p, 30, 0, 28, "iskander", (byte) 6);
        revetment(p, 30, 28, 5, 5, 2);
        geran(p, 44, 28);
        revetment(p, 44, 28, 4, 6, 1);
        bunker2(p, -32, 6, -26, 10);
        bunker2(p, 26, 6, 32, 10);
        barracks(p, -46, 42, -28, 50);
        fuel(p, 16, 43);
        bunker2(p, 34, 44, 40, 48);
        // The chest at (35, 0, 45) falls inside the room of the bunker2 at x 34 to 40 and z 44 to
        // 48.
        stores(p, 35, 0, 45, Direction.NORTH, "tornado_missile", 24, "grad_missile", 64, "iskander_missile", 1);
        decoy(p, -48, -36, "decoy_s400");
        decoy(p, -50, 12, "decoy_grad");
        decoy(p, 48, 18, "decoy_grad");
        // Radio posts.
        p.comms(-46, 0, 52, CommsKind.RADIO, Direction.EAST);
        p.comms(46, 0, 52, CommsKind.RADIO, Direction.WEST);
        // Power grid: diesels, batteries and a solar field feeding the poles.
        Grid g = new Grid();
        // Four diesels at x -6, -2, 2 and 6, with the first, (-6, 46), as the root. The solar loop
        // below adds seven panels from x -12 to 12.
        for (int x = -6; x <= 6; x += 4) g.add(p, x, 46, PowerKind.DIESEL, Direction.NORTH);
        g.add(p, -10, 46, PowerKind.BATTERY, Direction.NORTH);
        g.add(p, 10, 46, PowerKind.BATTERY, Direction.NORTH);
        for (int x = -12; x <= 12; x += 4) g.add(p, x, 52, PowerKind.SOLAR, Direction.NORTH);
        g.add(p, 0, 30, PowerKind.POLE, Direction.NORTH);
        g.add(p, 0, 14, PowerKind.POLE, Direction.NORTH);
        g.add(p, 0, 6, PowerKind.POLE, Direction.NORTH);
        g.add(p, -7, -18, PowerKind.POLE, Direction.NORTH);
        g.add(p, 7, -18, PowerKind.POLE, Direction.NORTH);
        g.add(p, -24, -30, PowerKind.POLE, Direction.NORTH);
        g.add(p, 24, -30, PowerKind.POLE, Direction.NORTH);
        g.add(p, -34, -42, PowerKind.POLE, Direction.NORTH);
        g.add(p, 34, -42, PowerKind.POLE, Direction.NORTH);
        g.add(p, -36, -6, PowerKind.POLE, Direction.NORTH);
        g.add(p, 36, -6, PowerKind.POLE, Direction.NORTH);
        g.add(p, -26, 48, PowerKind.POLE, Direction.NORTH);
        g.add(p, 26, 48, PowerKind.POLE, Direction.NORTH);
        g.add(p, -40, 48, PowerKind.POLE, Direction.NORTH);
        g.add(p, 40, 48, PowerKind.POLE, Direction.NORTH);
        g.wire(p);
        // Lamp pairs at z -40, -26, -12, 2, 16 and 30 flank the spine at x ±4.
        for (int z = -40; z <= 30; z += 14) {
            lamp(p, 4, z);
            lamp(p, -4, z);
        }
    }

    // -------------------------------------------------------------- garrison

    private static void garrison(Plan p) {
        int h = BaseKind.GARRISON.half;
        p.terrain(h, 12, GRASS);
        // The gate road runs from the edge to z -6. In the loop, s = -1 and s = 1 give the
        // three-wide ring road at z ±72 and x ±72, each side spanning -74 to 74.
        road(p, -2, -h, 2, -6, ASPHALT); // gate road
        for (int s = -1; s <= 1; s += 2) { // ring road
            road(p, -74, s * 72 - 1, 74, s * 72 + 1, ASPHALT);
            road(p, s * 72 - 1, -74, s * 72 + 1, 74, ASPHALT);
        }
        road(p, -74, -2, 74, 2, ASPHALT);
        road(p, -18, -18, 18, -7, ASPHALT);
        // A reinforced wall five high at 88, open at x -3 to 3. The bunker-concrete posts at x ±3
        // then narrow the gap to x -2 to 2 under the lintel at y 6.
        perimeter(p, 88, 5, 3, reinforced());
        // Blast gate in a bunker-concrete frame.
        p.fill(-3, 0, -88, -3, 6, -88, bunker());
        p.fill(3, 0, -88, 3, 6, -88, bunker());
        p.fill(-3, 6, -88, 3, 6, -88, bunker());
        p.door(0, 0, -88, DoorKind.BLAST_GATE, Direction.NORTH);
        // Wire at 90 with x -6 to 6 open. Both obstacle belts outside it skip the same span.
        perimeter(p, 90, 2, 6, wire());
        // Two obstacle belts outside the wire.
        obstacles(p, -60, 60, -92, 6, "dragon_teeth");
        obstacles(p, -58, 58, -91, 6, "czech_hedgehog");
        for (int[] c : new int[][] {{-84, -84}, {84, -84}, {-84, 84}, {84, 84},
                {-84, 0}, {84, 0}, {0, 84}, {-42, -84}, {42, -84}}) {
            tower(p, c[0], c[1]);
        }
        // Guard house beside the gate: windows north, armoured door west.
        p.walls(5, -1, -84, 10, 3, -79, concrete());
        p.fill(6, 0, -83, 9, 2, -80, AIR);
        p.fill(6, 1, -84, 9, 1, -84, PANE);
        door(p, 5, 0, -81, Direction.WEST);
        // Fence runs at z -86 on each side of the gate, from x ±3 out to x ±6.
        p.fill(-6, 0, -86, -3, 0, -86, Blocks.SPRUCE_FENCE.defaultBlockState());
        p.fill(3, 0, -86, 6, 0, -86, Blocks.SPRUCE_FENCE.defaultBlockState());
        // West air-defence group: S500 and S400, Pantsir and Gepard, EW dome.
        sam(p, -56, -62, "s500_launcher");
        revetment(p, -56, -62, 7, 7, 2);
        sam(p, -30, -62, "s400_launcher");
        revetment(p, -30, -62, 6, 6, 2);
        gun(p, -70, -40, "pantsir");
        revetment(p, -70, -40, 5, 5, 1);
        gun(p, -40, -40, "gepard");
        revetment(p, -40, -40, 5, 5, 1);
        ew(p, -16, -44);
        dugout(p, -52, -48, -48, -45);
        // East air-defence group: A235 and S400, Pantsir, command post under a net, EW dome, interceptors.
        sam(p, 34, -62, "a235_launcher");
        revetment(p, 34, -62, 7, 7, 2);
        sam(p, 60, -62, "s400_launcher");
        revetment(p, 60, -62, 6, 6, 2);
        gun(p, 70, -40, "pantsir");
        revetment(p, 70, -40, 5, 5, 1);
        post(p, 46, -40);
        revetment(p, 46, -40, 4, 4, 1);
        net(p, 42, -44, 50, -36, 6);
        ew(p, 24, -40);
        interceptors(p, 30, -36);
        dugout(p, 50, -52, 54, -49);
        decoy(p, -80, -74, "decoy_s400");
        decoy(p, 80, -74, "decoy_s400");
        // Blockhouse at the centre with a blast door, over the stair shaft.
        BlockState rc = reinforced();
        // The shell spans -5 to 5 from y -1 to 5, and the room is cleared one block in at y 0 to
        // 4. The blast door sits in the north wall.
        p.walls(-5, -1, -5, 5, 5, 5, rc);
        p.fill(-4, 0, -4, 4, 4, 4, AIR);
        p.door(0, 0, -5, DoorKind.BLAST_DOOR, Direction.NORTH);
        p.set(0, 4, 0, HANGING_LANTERN);
        // Stair shaft: one step down per block south, lit every fourth step.
        for (int k = 0; k <= 16; k++) {
            int z = -3 + k;
            int f = -k;
            p.fill(-2, f - 2, z, 2, f + 3, z, bunker());
            p.fill(-1, f, z, 1, f + 2, z, AIR);
            p.fill(-1, f - 1, z, 1, f - 1, z,
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
            // k % 4 == 2 lights k = 2, 6, 10 and 14, hanging at the top of the passage.
            if (k % 4 == 2) {
                p.set(0, f + 2, z, HANGING_LANTERN);
            }
        }
        // Runs after the loop, because the upper shaft slices cut into the blockhouse room. The
        // landing at z -4 to -3 is cleared again, three high, at the head of the stairs.
        p.fill(-1, 0, -4, 1, 2, -3, AIR);
        // Antechamber at the foot of the stairs.
        p.walls(-4, -18, 13, 4, -11, 17, bunker());
        p.fill(-3, -16, 14, 3, -12, 16, AIR);
        p.fill(-1, -16, 13, 1, -14, 13, AIR);
        p.fill(-3, -17, 14, 3, -17, 16, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        // Command vault: bunker shell lined with anti-nuke plate, behind a vault door.
        p.walls(-10, -18, 17, 10, -8, 34, bunker());
        p.walls(-9, -17, 18, 9, -9, 33, antinuke());
        p.fill(-8, -16, 19, 8, -10, 32, AIR);
        // Opens x -2 to 2 through both vault walls at z 17 to 18, joining the antechamber, so the
        // vault door can stand at z 18.
        p.fill(-2, -16, 17, 2, -12, 18, AIR);
        p.door(0, -16, 18, DoorKind.VAULT_DOOR, Direction.NORTH);
        // Six lanterns, at x -6, 0 and 6 by z 22 and 30, hang from the ceiling at y -10.
        for (int x = -6; x <= 6; x += 6) {
            for (int z = 22; z <= 30; z += 8) {
                p.set(x, -10, z, HANGING_LANTERN);
            }
        }
        p.comms(-4, -16, 26, CommsKind.HQ, Direction.NORTH);
        p.comms(2, -16, 22, CommsKind.TERMINAL, Direction.NORTH);
        p.comms(5, -16, 22, CommsKind.TERMINAL, Direction.NORTH);
        fvu(p, 4, -16, 29);
        stores(p, 7, -16, 31, Direction.WEST, "iskander_missile", 2, "kalibr_missile", 2);
        // Beds at x -7, -5 and -3 put their feet on z 31 and their heads on z 30.
        for (int x = -7; x <= -3; x += 2) {
            bed(p, x, -16, 31, Direction.NORTH);
        }
        // Surface antennas cabled down to the vault.
        p.comms(-10, 0, 8, CommsKind.SATCOM, Direction.NORTH);
        p.cable(-10, 0, 8, -4, -16, 26);
        p.comms(12, 0, 12, CommsKind.RADIO, Direction.WEST);
        p.cable(12, 0, 12, 2, -16, 22);
        // Flagpole.
        p.fill(-12, 0, -14, -12, 7, -14, Blocks.IRON_BARS.defaultBlockState());
        p.set(-12, 8, -14, Blocks.RED_BANNER.defaultBlockState());
        // Power grid: diesel and battery yard, solar field and substations feeding the poles.
        Grid g = new Grid();
        // Six diesels at x -76, -72 and -68 on z -8 and 0, with the root at (-76, -8). Four
        // batteries follow at x -60, then twelve solar panels in two rows.
        for (int x = -76; x <= -68; x += 4) {
            g.add(p, x, -8, PowerKind.DIESEL, Direction.EAST);
            g.add(p, x, 0, PowerKind.DIESEL, Direction.EAST);
        }
        for (int z = -8; z <= 4; z += 4) {
            g.add(p, -60, z, PowerKind.BATTERY, Direction.EAST);
        }
        for (int x = -80; x <= -60; x += 4) {
            g.add(p, x, 14, PowerKind.SOLAR, Direction.NORTH);
            g.add(p, x, 20, PowerKind.SOLAR, Direction.NORTH);
        }
        g.add(p, -50, 0, PowerKind.SUBSTATION, Direction.EAST);
        // The fuel points are drawn between grid adds but place no power nodes, so they leave the
        // node list and its order unchanged.
        fuel(p, -82, 26);
        fuel(p, -70, 26);
        g.add(p, -44, -52, PowerKind.SUBSTATION, Direction.NORTH);
        g.add(p, 44, -52, PowerKind.SUBSTATION, Direction.NORTH);
        g.add(p, 0, -14, PowerKind.SUBSTATION, Direction.NORTH);
        g.add(p, -30, -54, PowerKind.POLE, Direction.NORTH);
        g.add(p, -62, -40, PowerKind.POLE, Direction.NORTH);
        g.add(p, -20, -40, PowerKind.POLE, Direction.NORTH);
        g.add(p, 56, -54, PowerKind.POLE, Direction.NORTH);
        g.add(p, 64, -40, PowerKind.POLE, Direction.NORTH);
        g.add(p, 30, -44, PowerKind.POLE, Direction.NORTH);
        g.add(p, -6, 2, PowerKind.POLE, Direction.NORTH);
        g.add(p, 6, 6, PowerKind.POLE, Direction.NORTH);
        g.add(p, 6, 0, 14, PowerKind.POLE, Direction.NORTH);
        // This battery sits in the vault at y -16, so the 16-block drop counts toward every
        // distance the wiring tests against it.
        g.add(p, 1, -16, 25, PowerKind.BATTERY, Direction.NORTH);
        g.add(p, -8, 22, PowerKind.POLE, Direction.NORTH);
        g.add(p, -14, 36, PowerKind.POLE, Direction.NORTH);
        g.add(p, 14, 36, PowerKind.POLE, Direction.NORTH);
        g.add(p, 6, 46, PowerKind.POLE, Direction.NORTH);
        finder(p, -20, 40);
        finder(p, 20, 40);
        // Rocket park under nets, Iskander pads and Geran launchers.
        mlrs(p, 44, -10, "tornado_mlrs", MlrsKind.TORNADO);
        mlrs(p, 60, -10, "tornado_mlrs", MlrsKind.TORNADO);
        mlrs(p, 76, -10, "grad_mlrs", MlrsKind.GRAD);
        mlrs(p, 44, 12, "tos", MlrsKind.TOS);
        // One net spans x 38 to 82 and z -17 to -3, over all three launchers at z -10. The second
        // net covers the TOS at (44, 12).
        net(p, 38, -17, 82, -3, 5);
        net(p, 38, 5, 50, 19, 5);
        pad(p, 60, 0, 12, "iskander", (byte) 6);
        revetment(p, 60, 12, 5, 5, 2);
        pad(p, 74, 0, 12, "iskander", (byte) 6);
        revetment(p, 74, 12, 5, 5, 2);
        geran(p, 44, 28);
        geran(p, 58, 28);
        catapult(p, 26, 30);
        decoy(p, 80, 34, "decoy_grad");
        decoy(p, -30, 34, "decoy_grad");
        barracks(p, -72, 44, -52, 52);
        barracks(p, -72, 58, -52, 66);
        barracks(p, -44, 44, -26, 52);
        // The chest at (-39, 0, 63) is inside the room of the bunker2 at x -40 to -30 and z 62 to
        // 68.
        bunker2(p, -40, 62, -30, 68);
        stores(p, -39, 0, 63, Direction.NORTH,
                "tornado_missile", 36, "grad_missile", 64, "tos_missile", 24, "iskander_missile", 2);
        bunker2(p, -80, 74, -72, 80);
        // Missile silo: reinforced shaft lit with sea lanterns, Sarmat pad at the bottom, hatch on top.
        p.walls(-4, -44, 62, 4, -1, 70, rc);
        p.fill(-3, -43, 63, 3, -2, 69, rc);
        p.fill(-2, -42, 64, 2, -2, 68, AIR);
        // Sea lanterns at y -40, -32, -24, -16 and -8 are set into the east and west walls at x
        // ±3.
        for (int y = -40; y <= -6; y += 8) {
            p.set(-3, y, 66, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(3, y, 66, Blocks.SEA_LANTERN.defaultBlockState());
        }
        // The pad replaces the floor block at the centre of the shaft bottom and takes asset byte
        // 13.
        pad(p, 0, -43, 66, "sarmat", (byte) 13);
        // Opens the top layer over the shaft again so the large hatch can sit at y -1.
        p.fill(-2, -1, 64, 2, -1, 68, AIR);
        p.door(0, -1, 66, DoorKind.SILO_HATCH_LARGE, Direction.NORTH);
        // Launch control bunker, cabled to the radio.
        bunker3(p, -3, 47, 3, 51);
        p.comms(0, -2, 48, CommsKind.TERMINAL, Direction.NORTH);
        p.cable(0, -2, 48, 12, 0, 12);
        // Airfield: runway with centre markings.
        road(p, 30, 69, 87, 77, ASPHALT);
        for (int x = 40; x <= 84; x += 6) p.fill(x, -1, 73, x + 2, -1, 73, MARKING);
        p.be(34, 0, 73, p.mod("airfield", Direction.EAST), (byte) 8, tag("Bomb", "fab500", "Bombs", 6));
        // Spans x 26 to 40 and z 64 to 82 at y 7, over the airfield block at (34, 0, 73) and the
        // west end of the runway.
        net(p, 26, 64, 40, 82, 7);
        // Wiring runs last, once every node is in, including the vault battery added after the
        // surface poles.
        g.wire(p);
        // Lamp pairs at z -80, -66, -52, -38 and -24 flank the gate road at x ±4.
        for (int z = -80; z <= -24; z += 14) {
            lamp(p, 4, z);
            lamp(p, -4, z);
        }
    }
}
