/*
 * Tracks players who have handed their view to a UAV from a ground station, keyed by player UUID,
 * and puts them back when the flight ends. begin saves the player's game mode, position, rotation
 * and dimension twice: in an in-memory Session and in a tag in the player's persistent data. It
 * then switches the player to spectator with the UAV as camera. end undoes that from the Session
 * and removes the tag, while restore runs at login and replays the tag if it is still there, which
 * means end did not run for that session. A server-tick listener ends sessions whose UAV is gone,
 * in phase 5 or above, or no longer the camera, and re-sends the camera early in each session.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Who is sitting in a UAV's operator station, and how to put them back together when it ends. */
public final class UavOperators {

	private UavOperators() {}

	/**
	 * Key in the player's persistent data that holds the saved return point; if it is present at
	 * login, restore runs.
	 */
	private static final String KEY = "advancedwar_uav_operator";

	/** Where the operator is coming from, frozen while they fly. */
	private record Session(BlockPos gcs, UUID uav, GameType mode, double x, double y, double z,
			float yaw, float pitch, ResourceKey<Level> dim) {}

	/**
	 * Live sessions by player UUID, held only in memory, so they do not survive a restart; the
	 * persistent tag covers that case.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Ticks since begin for each player, used only to space out the camera re-sends; it is always
	 * removed together with the session.
	 */
	private static final Map<UUID, Integer> AGE = new HashMap<>();

	/**
	 * Registers four listeners on the game bus; calling it a second time would register them all
	 * again.
	 */
	public static void init() {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer sp) end(sp, null);
		});
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer sp) restore(sp);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
			// Iterates a copy because end removes entries from SESSIONS inside the loop; the clear
			// afterwards drops sessions whose player was not found.
			for (var id : List.copyOf(SESSIONS.keySet())) {
				var sp = e.getServer().getPlayerList().getPlayer(id);
				if (sp != null) end(sp, null);
			}
			SESSIONS.clear();
		});
	}

	public static boolean operating(ServerPlayer sp) { return SESSIONS.containsKey(sp.getUUID()); }

	@Nullable
	public static UavEntity uavOf(ServerPlayer sp) {
		var s = SESSIONS.get(sp.getUUID());
		// The UAV is looked up only in the player's current level, so a dead UAV or one in another
		// dimension gives null.
		return s != null && sp.serverLevel().getEntity(s.uav()) instanceof UavEntity u && u.isAlive() ? u : null;
	}

	public static void begin(ServerPlayer sp, BlockPos gcs, UavEntity uav) {
		// A second begin while already operating is ignored, so the first return point is kept and
		// is not overwritten.
		if (SESSIONS.containsKey(sp.getUUID())) return;
		var s = new Session(gcs.immutable(), uav.getUUID(), sp.gameMode.getGameModeForPlayer(),
				sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot(), sp.level().dimension());
		SESSIONS.put(sp.getUUID(), s);
		AGE.put(sp.getUUID(), 0);

		// Mirrors the Session into player NBT so restore can rebuild the return point if end never
		// runs.
		var t = new CompoundTag();
		t.putString("Mode", s.mode.getName());
		t.putDouble("X", s.x); t.putDouble("Y", s.y); t.putDouble("Z", s.z);
		t.putFloat("Yaw", s.yaw); t.putFloat("Pitch", s.pitch);
		t.putString("Dim", s.dim.location().toString());
		sp.getPersistentData().put(KEY, t);

		sp.setGameMode(GameType.SPECTATOR);
		sp.setCamera(uav);
		AdvancedWar.LOGGER.info("[uav] {} takes the controls of {} #{}",
				sp.getGameProfile().getName(), uav.kind().id, uav.getId());
	}

	public static void end(ServerPlayer sp, @Nullable String why) {
		// Removal comes first, so a repeated call finds no session and returns without teleporting
		// twice.
		var s = SESSIONS.remove(sp.getUUID());
		AGE.remove(sp.getUUID());
		if (s == null) return; // never flew, or already restored

		// The camera goes back to the player's own body before the saved game mode is set again.
		sp.setCamera(sp);
		sp.setGameMode(s.mode);
		// A saved dimension that is no longer loaded falls back to the current level, so the
		// teleport still happens.
		ServerLevel level = sp.server.getLevel(s.dim);
		if (level == null) level = sp.serverLevel(); // dimension gone — stay where we are
		sp.teleportTo(level, s.x, s.y, s.z, s.yaw, s.pitch);
		// Resets fall distance so that distance counted before the teleport does not turn into
		// fall damage on arrival.
		sp.fallDistance = 0;
		sp.getPersistentData().remove(KEY);
		// why is a translation key, shown in yellow on the action bar, not in chat.
		if (why != null) sp.displayClientMessage(Component.translatable(why)
				.withStyle(ChatFormatting.YELLOW), true);
		AdvancedWar.LOGGER.info("[uav] {} leaves the controls{}",
				sp.getGameProfile().getName(), why == null ? "" : " (" + why + ")");
	}

	/** The marker is still set at login, so the session never ended cleanly. Put them back at the station. */
	private static void restore(ServerPlayer sp) {
		// Only a tag that is still present at login means end never ran for that session; an
		// ordinary logout has already removed it.
		if (!sp.getPersistentData().contains(KEY)) return;
		var t = sp.getPersistentData().getCompound(KEY);
		// The marker is removed before the teleport, so a stale tag is replayed only once.
		sp.getPersistentData().remove(KEY);
		// An unknown or empty mode name falls back to survival, and an unparsable or unloaded
		// dimension falls back to the current level.
		var mode = GameType.byName(t.getString("Mode"), GameType.SURVIVAL);
		var rl = ResourceLocation.tryParse(t.getString("Dim"));
		var level = rl == null ? null : sp.server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
		sp.setGameMode(mode);
		sp.teleportTo(level == null ? sp.serverLevel() : level,
				t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"),
				t.getFloat("Yaw"), t.getFloat("Pitch"));
		AdvancedWar.LOGGER.info("[uav] {} is back at the station after leaving mid-flight",
				sp.getGameProfile().getName());
	}

	private static void tick(MinecraftServer server) {
		if (SESSIONS.isEmpty()) return;
		for (var id : List.copyOf(SESSIONS.keySet())) {
			var sp = server.getPlayerList().getPlayer(id);
			// An offline player's session is dropped here without touching game mode or position;
			// the logout listener normally ran end already.
			if (sp == null) { SESSIONS.remove(id); AGE.remove(id); continue; } // logout handles the rest

			var s = SESSIONS.get(id);
			var uav = sp.serverLevel().getEntity(s.uav()) instanceof UavEntity u && u.isAlive() ? u : null;
			// Phase 6 is checked before the landing test because 6 also satisfies phase >= 5 and
			// would otherwise be reported as a landing.
			if (uav == null || uav.phase() == 6) {
				end(sp, "message.advancedwar.uav.lost");
				continue;
			}
			// Landing: hand the player back.
			if (uav.phase() >= 5) { end(sp, "message.advancedwar.uav.landing"); continue; }
			// Camera moved off the UAV: the player let go.
			if (sp.getCamera() != uav) { end(sp, null); continue; }

			// merge increments the counter, so the first tick after begin gives 1 and packets go
			// out at ages 10, 20, 30, 40, 50 and 60, six in all.
			int age = AGE.merge(id, 1, Integer::sum);
			// Re-send the camera every 10 ticks during the first 60.
			if (age <= 60 && age % 10 == 0)
				sp.connection.send(new ClientboundSetCameraPacket(uav));
		}
	}
}
