/*
 * Registers the vehicle entity and its sounds on the mod bus, and builds the operator-only
 * `/advancedwar vehicle` command tree. `pack` looks up the block entity at a given loaded position
 * and, if it is an MLRS launcher, asks it to pack for the calling player. `deploy` finds the
 * nearest vehicle around the command source and asks it to deploy. Both commands return 1 when the
 * target reports success and 0 otherwise, and they send a translatable failure message when no
 * target is found.
 */
package com.talvitia.advancedwar.vehicle;

import com.talvitia.advancedwar.artillery.MlrsBlockEntity;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;

/** Wires the vehicle: entity type registration and the {@code /advancedwar vehicle} commands. */
public final class VehicleModule {

    private VehicleModule() {}

    /**
     * Call this during mod construction so both deferred registers are attached before the
     * registry events fire.
     */
    public static void init(IEventBus modBus) {
        VehicleRegistry.register(modBus);
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission-level-2 requirement sits on the root literal, so it gates every
        // subcommand.
        dispatcher.register(Commands.literal("advancedwar").requires(s -> s.hasPermission(2))
                .then(Commands.literal("vehicle")
                        .then(Commands.literal("pack").then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> {
                                    // getLoadedBlockPos raises a command error for an unloaded
                                    // position, so that case fails before the instanceof check is
                                    // reached.
                                    var be = c.getSource().getLevel()
                                            .getBlockEntity(BlockPosArgument.getLoadedBlockPos(c, "pos"));
                                    if (be instanceof MlrsBlockEntity m) {
                                        // getPlayer is null for a non-player source such as the
                                        // console, and that null is passed to pack as is.
                                        return m.pack(c.getSource().getPlayer()) ? 1 : 0;
                                    }
                                    c.getSource().sendFailure(
                                            Component.translatable("command.advancedwar.vehicle_none"));
                                    return 0;
                                })))
                        .then(Commands.literal("deploy").executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            // The search box is the block containing the source position, grown by
                            // 12 on each side, which gives a 25-block cube.
                            List<VehicleEntity> near = level.getEntitiesOfClass(VehicleEntity.class,
                                    new AABB(BlockPos.containing(c.getSource().getPosition())).inflate(12.0));
                            // Sorting by squared distance keeps the same order as true distance
                            // without a square root; vehicles 3 and 5 blocks away compare as 9 and
                            // 25.
                            near.sort(Comparator.comparingDouble(
                                    v -> v.position().distanceToSqr(c.getSource().getPosition())));
                            if (near.isEmpty()) {
                                c.getSource().sendFailure(
                                        Component.translatable("command.advancedwar.vehicle_none"));
                                return 0;
                            }
                            // Only the closest vehicle is asked to deploy.
                            return near.get(0).deploy(c.getSource().getPlayer()) ? 1 : 0;
                        }))));
    }
}
