// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three axes, each absolute or relative to the source's position. */
public class WorldCoordinates implements Coordinates {
    /**
     * Unlike the game's class, this stub cannot give a rotation, cannot say which axes are
     * relative, and has no equals or hashCode.
     */
    private final WorldCoordinate x;
    private final WorldCoordinate y;
    private final WorldCoordinate z;

    public WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) { this.x = x; this.y = y; this.z = z; }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 p = source.getPosition();
        return new Vec3(x.get(p.x), y.get(p.y), z.get(p.z));
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        expectSpace(reader, start);
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        expectSpace(reader, start);
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(reader));
    }

    public static WorldCoordinates parseDouble(StringReader reader, boolean correctCenter) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseDouble(reader, correctCenter);
        expectSpace(reader, start);
        WorldCoordinate y = WorldCoordinate.parseDouble(reader, false);
        expectSpace(reader, start);
        return new WorldCoordinates(x, y, WorldCoordinate.parseDouble(reader, correctCenter));
    }

    static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }
}
