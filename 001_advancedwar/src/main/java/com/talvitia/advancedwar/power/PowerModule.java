/*
 * Connects the power grid to the game: it registers PowerRegistry and a capability hook on the mod
 * bus, and runs each server level's grid from the level tick. Explosions cut the wires they reach,
 * and converter blocks are exposed as receive-only Forge Energy storage backed by the grid.
 */
package com.talvitia.advancedwar.power;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Hooks the power grid into the mod and game event buses.
 */
public final class PowerModule {

    private PowerModule() {
    }

    /**
     * Called once with the mod bus; the two game listeners go on the global NeoForge bus.
     */
    public static void init(IEventBus modBus) {
        PowerRegistry.register(modBus);
        modBus.addListener(PowerModule::capabilities);

        // The grid, on the server clock.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                // Runs after every server level tick; the grid itself balances only once every 20
                // ticks.
                PowerGrid.get(level).tick(level);
            }
        });

        // Explosions cut the wires they reach.
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                // Wires are cut within 1.2 times the explosion radius, measured from its centre to
                // the nearest point of each sagging wire.
                PowerGrid.get(level).blast(level, e.getExplosion().center(), e.getExplosion().radius() * 1.2f);
            }
        });

    }

    private static void capabilities(RegisterCapabilitiesEvent e) {
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, PowerRegistry.NODE_BE.get(),
                (be, side) -> fe(be, side));
    }

    /**
     * Only the converter exposes energy, and it only receives.
     */
    @Nullable
    private static IEnergyStorage fe(PowerNodeBlockEntity be, @Nullable Direction side) {
        // Non-converter block entities and client-side ones expose no energy capability.
        if (be.kind() != PowerKind.FE || !(be.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int max, boolean simulate) {
                // Energy goes straight into the grid node's buffer, not into the block entity.
                return PowerGrid.get(level).receiveFe(be.getBlockPos(), max, simulate);
            }

            @Override
            public int extractEnergy(int max, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                PowerGrid.Node n = PowerGrid.get(level).node(be.getBlockPos());
                // The buffer is already in FE, truncated to int; a missing node reads as empty.
                return n == null ? 0 : (int) n.charge();
            }

            @Override
            public int getMaxEnergyStored() {
                // Matches the buffer cap receiveFe enforces.
                return (int) PowerGrid.FE_BUFFER;
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }
}
