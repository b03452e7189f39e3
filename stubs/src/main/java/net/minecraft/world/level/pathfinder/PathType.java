// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), DAMAGE_OTHER(8.0F), DANGER_OTHER(8.0F);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

}
