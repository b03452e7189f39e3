// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(Direction d) {
        Direction.Axis a = d.getAxis();
        return (this != LEFT_RIGHT || a != Direction.Axis.Z) && (this != FRONT_BACK || a != Direction.Axis.X) ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
