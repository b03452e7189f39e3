// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** "^left ^up ^forwards": offsets along the source's view (its rotation). */
public class LocalCoordinates implements Coordinates {
    private final double left;
    private final double up;
    private final double forwards;

    public LocalCoordinates(double left, double up, double forwards) { this.left = left; this.up = up; this.forwards = forwards; }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rot = source.getRotation();
        // Uses the source position as the origin, unlike the game, which starts from the source's
        // anchor (feet or eyes) via getAnchor().
        Vec3 p = source.getPosition();
        double yaw = Math.toRadians(rot.y + 90.0), pitch = Math.toRadians(-rot.x);
        double pitchUp = Math.toRadians(-rot.x + 90.0);
        // forward, up, and left = up x forward
        double fx = Math.cos(yaw) * Math.cos(pitch), fy = Math.sin(pitch), fz = Math.sin(yaw) * Math.cos(pitch);
        double ux = Math.cos(yaw) * Math.cos(pitchUp), uy = Math.sin(pitchUp), uz = Math.sin(yaw) * Math.cos(pitchUp);
        double lx = uy * fz - uz * fy, ly = uz * fx - ux * fz, lz = ux * fy - uy * fx;
        return new Vec3(p.x + fx * forwards + ux * up + lx * left,
            p.y + fy * forwards + uy * up + ly * left,
            p.z + fz * forwards + uz * up + lz * left);
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readDouble(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double up = readDouble(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        return new LocalCoordinates(left, up, readDouble(reader, start));
    }

    private static double readDouble(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw Vec3Argument.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }
}
