// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** One process plays as single-player does: the client dist with an integrated server. */
    public static final Dist dist = Dist.CLIENT;
    /** False in a development run (as this host is); -Dfml.production=true runs as a shipped game. */
    public static final boolean production = Boolean.getBoolean("fml.production");
}
