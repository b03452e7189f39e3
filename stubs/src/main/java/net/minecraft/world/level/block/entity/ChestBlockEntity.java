// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/** A chest that keeps its "Items" list as saved (no container menu in the stand-in). */
public class ChestBlockEntity extends BlockEntity {
    private ListTag items = new ListTag();

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        items = tag.getList("Items", Tag.TAG_COMPOUND).copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        tag.put("Items", items.copy());
    }
}
