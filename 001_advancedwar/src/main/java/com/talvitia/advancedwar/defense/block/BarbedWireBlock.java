/*
 * Slows any entity inside it and periodically hurts moving living entities with a data-driven
 * damage type, sparing creative and spectator players. It also marks itself as damaging for mob
 * pathfinding.
 */
package com.talvitia.advancedwar.defense.block;

import com.talvitia.advancedwar.AdvancedWar;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/** Stacheldraht: bremst Passanten und verletzt sie, solange sie sich darin bewegen. */
public class BarbedWireBlock extends Block {

    /**
     * Resolved against the level's registry at each hit, so this damage type must exist in loaded
     * data or getHolderOrThrow throws.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            AdvancedWar.id("barbed_wire"));

    public BarbedWireBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Applied on both sides and before any filter, so it also slows non-living entities,
        // creative players and spectators.
        entity.makeStuckInBlock(state, new Vec3(0.45, 0.4, 0.45));
        if (level.isClientSide || !(entity instanceof LivingEntity living)) return;
        if (entity instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        // Only horizontal movement since the last tick counts; vertical-only motion does no harm.
        // Damage also lands only on game ticks divisible by 10, so at most 1.5 damage every 10
        // ticks. Example: 40 ticks of walking through the wire gives 4 hits, 6 damage in total.
        if (entity.xOld != entity.getX() || entity.zOld != entity.getZ())
            if (level.getGameTime() % 10 == 0)
                living.hurt(new DamageSource(
                        level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                                .getHolderOrThrow(DAMAGE)), 1.5f);
    }

    @Override
    public @Nullable PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos,
                                               @Nullable Mob mob) {
        // Returned for every state and mob, so path planning always treats the wire as a hazard.
        return PathType.DAMAGE_OTHER; // Mobs meiden den Draht
    }
}
