package com.talvitia.advancedwar.rad;

import com.talvitia.advancedwar.power.Power;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Filter-ventilation unit. While it draws power it is registered with {@link Radiation} as a shelter
 * and plays its hum.
 */
public class FvuBlockEntity extends BlockEntity {
    /** Shelter radius in blocks. */
    public static final int REACH = 12;

    /**
     * Starts false on every load, so the first successful draw registers the shelter with
     * Radiation again.
     */
    private boolean powered;

    public FvuBlockEntity(BlockPos pos, BlockState state) {
        super(RadRegistry.FVU_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Client levels skip this because in singleplayer both sides share the static FVU set.
        if (level != null && !level.isClientSide) {
            Radiation.removeFvu(level, worldPosition);
        }
    }

    /** Ticker for {@link RadRegistry#FVU_BE}. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, FvuBlockEntity be) {
        // Register the shelter and draw power once a second, staggered by position.
        if (level.getGameTime() % 20L == Math.floorMod(pos.hashCode(), 20)) {
            boolean p = Power.draw(level, pos, 10.0f, 2);
            // Only on/off transitions touch the registry, so a steadily powered FVU is added once.
            if (p && !be.powered) {
                Radiation.addFvu(level, pos);
            }
            if (!p && be.powered) {
                Radiation.removeFvu(level, pos);
            }
            be.powered = p;
        }
        
        // floorMod keeps the phase in 0..49 even for negative asLong values, so every position
        // hums once per 50 ticks.
        if (be.powered && level.getGameTime() % 50L == Math.floorMod(pos.asLong(), 50L)) {
            level.playSound(null, pos, RadRegistry.SND_FVU.get(), SoundSource.BLOCKS, 0.5f, 1.0f);
        }
    }
}
