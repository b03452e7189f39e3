// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The saves folder: one folder per world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public static LevelStorageSource createDefault(Path dir) { return new LevelStorageSource(dir); }


    public boolean levelExists(String name) { return Files.isDirectory(baseDir.resolve(name)); }
}
