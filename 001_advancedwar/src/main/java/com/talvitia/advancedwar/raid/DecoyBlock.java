package com.talvitia.advancedwar.raid;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * An inflatable decoy of a real launcher ({@link DecoyKind}). Its block entity
 * ({@link DecoyBlockEntity}) inflates it after placement; it needs no ticker. A strike that
 * takes the decoy {@link #burst bursts} it.
 */
public class DecoyBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The kind is stored by its id; an unknown id decodes as GRAD. */
    public static final MapCodec<DecoyBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new DecoyBlock(byId(k), p)));

    public final DecoyKind kind;

    private static DecoyKind byId(String id) {
        for (DecoyKind k : DecoyKind.values()) if (k.id.equals(id)) return k;
        return DecoyKind.GRAD;
    }

    public DecoyBlock(DecoyKind kind, BlockBehaviour.Properties props) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block-entity renderer only.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Setting the owner also stamps the placement time that starts the inflation.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DecoyBlockEntity be) {
            be.setOwner(player);
            level.playSound(null, pos, RaidRegistry.SND_INFLATE.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }

    /** The pop of a decoy taking a strike: sound and a puff only; the caller removes the block. */
    public static void burst(ServerLevel level, BlockPos pos) {
        level.playSound(null, pos, RaidRegistry.SND_POP.get(), SoundSource.BLOCKS, 2.0f, 1.0f);
        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                30, 1.2, 0.6, 1.2, 0.05);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DecoyBlockEntity(pos, state);
    }
}
