// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {}

    /**
     * Exact Math.sin; the game reads a precomputed table, so its results can differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    /**
     * Plain Math.atan2, where the game uses its own approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(float v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int ceil(float v) { int i = (int) v; return v > i ? i + 1 : i; }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
}
