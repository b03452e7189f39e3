/*
 * Bootstraps the mod. The constructor wires the registries, parts, network payloads, each feature
 * module and the common config onto the mod bus. It then adds three game-bus listeners. On every
 * server level tick they advance flight and explosion handling, on command registration they add
 * each feature's commands to the dispatcher, and on server stop they clear explosion state.
 */
package com.talvitia.advancedwar;

import com.talvitia.advancedwar.ad.AdModule;
import com.talvitia.advancedwar.artillery.ArtyModule;
import com.talvitia.advancedwar.aviation.AviationModule;
import com.talvitia.advancedwar.base.BaseCommands;
import com.talvitia.advancedwar.base.BaseModule;
import com.talvitia.advancedwar.block.part.Parts;
import com.talvitia.advancedwar.comms.CommsCommands;
import com.talvitia.advancedwar.comms.CommsModule;
import com.talvitia.advancedwar.defense.DefenseModule;
import com.talvitia.advancedwar.naval.NavalModule;
import com.talvitia.advancedwar.network.Network;
import com.talvitia.advancedwar.power.PowerCommands;
import com.talvitia.advancedwar.power.PowerModule;
import com.talvitia.advancedwar.rad.RadModule;
import com.talvitia.advancedwar.raid.RaidCommands;
import com.talvitia.advancedwar.raid.RaidModule;
import com.talvitia.advancedwar.recon.ReconModule;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.SideCommands;
import com.talvitia.advancedwar.side.SideModule;
import com.talvitia.advancedwar.space.SpaceCommands;
import com.talvitia.advancedwar.space.SpaceModule;
import com.talvitia.advancedwar.vehicle.VehicleModule;
import com.talvitia.advancedwar.world.ExplosionManager;
import com.talvitia.advancedwar.world.FlightManager;
import com.talvitia.advancedwar.world.MissileCommands;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

@Mod(AdvancedWar.MODID)
public class AdvancedWar {
    public static final String MODID = "advancedwar";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once when the mod is constructed. Network::register is added as a listener rather than
     * called, so payload registration happens later, when the mod bus fires that registration
     * event.
     */
    public AdvancedWar(IEventBus modBus, ModContainer container) {
        ModRegistry.register(modBus);
        Parts.init();
        modBus.addListener(Network::register);
        DefenseModule.init(modBus);
        AdModule.init(modBus);
        ArtyModule.init(modBus);
        ReconModule.init(modBus);
        RadModule.init(modBus);
        NavalModule.init(modBus);
        RaidModule.init(modBus);
        VehicleModule.init(modBus);
        AviationModule.init(modBus);
        SideModule.init(modBus);
        PowerModule.init(modBus);
        CommsModule.init(modBus);
        SpaceModule.init(modBus);
        BaseModule.init();
        // Registers Config.SPEC as the COMMON config type, which is loaded on both client and
        // server.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // These three go on NeoForge.EVENT_BUS, the game bus, not on modBus, because level ticks,
        // command registration and server stop are game events.
        NeoForge.EVENT_BUS.addListener(AdvancedWar::onLevelTick);
        NeoForge.EVENT_BUS.addListener(AdvancedWar::onCommands);
        NeoForge.EVENT_BUS.addListener(AdvancedWar::onServerStopped);
    }

    /**
     * Builds an id in this mod's namespace; id("mlrs_action") gives advancedwar:mlrs_action.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * Listens to the Post phase only. The instanceof check skips client levels, so flights and
     * explosions are only advanced on the server, once per loaded server level.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // FlightManager.get is resolved per level and ticked with that level, while
            // tickTracked is a static pass given the same level.
            FlightManager.get(level).tick(level);
            FlightManager.tickTracked(level);
            ExplosionManager.tick(level);
        }
    }

    /**
     * Every command group is registered against the same dispatcher; MissileCommands also receives
     * the build context that command arguments needing registry access use.
     */
    private static void onCommands(RegisterCommandsEvent event) {
        MissileCommands.register(event.getDispatcher(), event.getBuildContext());
        RaidCommands.register(event.getDispatcher());
        VehicleModule.commands(event.getDispatcher());
        NavalModule.commands(event.getDispatcher());
        PowerCommands.register(event.getDispatcher());
        CommsCommands.register(event.getDispatcher());
        SpaceCommands.register(event.getDispatcher());
        BaseCommands.register(event.getDispatcher());
        SideCommands.register(event.getDispatcher());
    }

    /**
     * ExplosionManager is driven through static calls, so its state is cleared here rather than
     * left to carry into a later server start in the same process.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        ExplosionManager.clear();
    }
}
