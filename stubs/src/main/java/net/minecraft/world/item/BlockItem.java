// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    /** The stand-in links the block to this item (Item.BY_BLOCK) when the item is made. */
    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        registerBlocks(Item.BY_BLOCK, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Places the block: the placement state from the block, set in the level, the placed-by hook, one item
     * used (not in creative). On the server the placement is posted as an EntityPlaceEvent; when a
     * listener cancels it, the old block is put back.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        if (!placeBlock(context, state)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        if (!level.isClientSide) {
            BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot, against, player);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                level.setBlock(pos, snapshot.getState(), 3);
                return InteractionResult.FAIL;
            }
        }
        // Unlike the game, no place sound, game event or placement trigger follows, and block
        // entity data or block state carried by the stack is not applied.
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    /**
     * Only survival is tested here; the game also refuses a state whose collision shape would
     * overlap an entity.
     */
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    @Override
    public String getDescriptionId() {
        return getBlock().getDescriptionId();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents,
            TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        getBlock().appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.put(getBlock(), item);
    }
}
