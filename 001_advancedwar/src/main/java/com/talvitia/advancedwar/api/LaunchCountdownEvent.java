package com.talvitia.advancedwar.api;

import com.talvitia.advancedwar.missile.MissileType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/**
 * Event describing a launch site that has begun a countdown: the level, the site's position,
 * the missile type and the ticks left until launch.
 */
public class LaunchCountdownEvent extends Event {

    /**
     * All fields are final and set once by the constructor, so every listener sees the same
     * values. None are null-checked.
     */
    private final ServerLevel level;
    private final BlockPos pad;
    private final MissileType missile;
    /**
     * Ticks left at the moment the event was built. It does not change as the countdown goes on.
     */
    private final int ticksToLaunch;

    public LaunchCountdownEvent(final ServerLevel level, final BlockPos pad, final MissileType missile,
                                final int ticksToLaunch) {
        this.level = level;
        this.pad = pad;
        this.missile = missile;
        this.ticksToLaunch = ticksToLaunch;
    }

    public ServerLevel level() {
        return this.level;
    }

    public BlockPos pad() {
        return this.pad;
    }

    public MissileType missile() {
        return this.missile;
    }

    public int ticksToLaunch() {
        return this.ticksToLaunch;
    }
}
