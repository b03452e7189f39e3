package com.talvitia.advancedwar.block.part;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Places the part blocks around big models: when one is placed, and again for masters found in loaded chunks.
 *
 * @see Footprints
 * @see PartBlock
 */
public final class Parts {

    private Parts() {

    }

    public static void init() {

        // Each call adds both listeners again, so this must run only once.
        NeoForge.EVENT_BUS.addListener(Parts::onPlace);
        NeoForge.EVENT_BUS.addListener(Parts::onChunkLoad);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {

        // Parts are only placed on the server.
        if (!(event.getLevel()instanceof ServerLevel level)) {
            return;
        }
        BlockState state = event.getPlacedBlock();
        Footprints.Footprint footprint = Footprints.of(state);
        if (footprint == null) {
            return;
        }
        BlockPos pos = event.getPos();

        // Every cell must have room before anything is placed; otherwise the placement is cancelled.
        for (Footprints.Cell cell : footprint.cells()) {
            // The master's own cell is skipped because the placed block already fills it.
            if (cell.dx() == 0 && cell.dy() == 0 && cell.dz() == 0) {
                continue;
            }
            BlockPos p = pos.offset(cell.dx(), cell.dy(),cell.dz());
            if (!room(level, p)) {
                // Every cell is checked before any part is set, so a refused placement leaves
                // nothing behind.
                event.setCanceled(true);
                if (event.getEntity() instanceof Player player) {
                    // The true flag shows the message above the hotbar instead of in chat.
                    player.displayClientMessage(Component.translatable("message.advancedwar.no_room", p.getX(),p.getY(), p.getZ()).withStyle(ChatFormatting.RED),true);
                }
                return;
            }
        }

        place(level, pos, state, footprint);
    }

    private static void onChunkLoad(ChunkEvent.Load event) {

        // Only full chunks are handled; chunks still in generation are skipped.
        if (!(event.getLevel()instanceof ServerLevel level) || !(event.getChunk()instanceof LevelChunk chunk)) {
            return;
        }

        // Masters are found among the chunk's block entities, and their missing parts are restored.
        List<BlockPos> masters = chunk.getBlockEntities().keySet().stream().filter(p -> Footprints.of(chunk.getBlockState(p)) != null)
                .map(BlockPos::immutable).toList();
        if (!masters.isEmpty()) {
            // Done later on the server thread, not inside the load event.
            level.getServer().execute(() -> masters.forEach(p -> ensure(level, p)));
        }
    }

    /** A cell has room if it is inside the world and either free or already a part. */
    private static boolean room(Level level, BlockPos p) {
        if (!level.isInWorldBounds(p)) {
            return false;
        }
        BlockState state = level.getBlockState(p);
        // An existing part counts as room, including a part of another model, which place then
        // overwrites.
        return state.is(ModRegistry.PART.get()) || free(state);
    }

    /** Replaceable, and either dry or holding water. */
    private static boolean free(BlockState state) {
        // Water counts as free, so a model can be placed in water.
        return state.canBeReplaced() && (state.getFluidState().isEmpty() || state.getFluidState().is(FluidTags.WATER));
    }

    /** Places any missing parts around the master at this position; server side only. */
    public static void ensure(Level level, BlockPos pos) {

        if (level.isClientSide) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        Footprints.Footprint footprint = Footprints.of(state);
        if (footprint == null) {
            return;
        }
        place(level, pos, state, footprint);
    }

    private static void place(Level level, BlockPos pos, BlockState state, Footprints.Footprint footprint) {

        BlockState part = ModRegistry.PART.get().defaultBlockState();
        int n = 0;

        for (Footprints.Cell cell : footprint.cells()) {
            if (cell.dx() == 0 && cell.dy() == 0 && cell.dz() == 0) {
                continue; // the master's own cell.
            }
            BlockState partState = PartBlock.at(part, cell.dx(), cell.dy(), cell.dz());
            BlockPos p = pos.offset(cell.dx(), cell.dy(), cell.dz());

            // Offsets outside PartBlock's range and cells in unloaded chunks are skipped without
            // notice.
            if (partState == null || !level.isLoaded(p)) {
                continue;
            }

            // Cells held by other, non-free blocks are left alone.
            BlockState current = level.getBlockState(p);
            if (!current.is(ModRegistry.PART.get()) && !free(current)) {
                continue;
            }

            // Only a water source makes the part waterlogged; flowing water is replaced by a dry
            // part.
            partState =partState.setValue(PartBlock.WATERLOGGED, current.getFluidState().isSourceOfType(Fluids.WATER));
            // This check keeps unchanged parts from being set again and from adding to the count.
            if (current.equals(partState)) {
                continue; // already in place.
            }

            // Sent to clients, without neighbour updates.
            level.setBlock(p, partState, Block.UPDATE_CLIENTS);
            n++;
        }

        if (n > 0) {
            AdvancedWar.LOGGER.info("[parts] {} parts round {} at {}", n,BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), pos.toShortString());
        }
    }
}
