// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Places the wall variant against a side face and the standing variant on a top face. */
public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        Item.BY_BLOCK.put(wallBlock, this);
    }

    @Nullable
    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        Block chosen = context.getClickedFace().getAxis().isHorizontal() ? wallBlock : getBlock();
        BlockState state = chosen.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }
}
