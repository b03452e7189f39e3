// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/**
 * This stub has far fewer methods than the game's interface, with no setSeed, fork or nextBoolean.
 */
public interface RandomSource {
    static RandomSource create() { return new JavaRandomSource(new Random().nextLong()); }
    static RandomSource create(long seed) { return new JavaRandomSource(seed); }

    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
}

/** A random source over java.util.Random. */
final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(long seed) { this.random = new Random(seed); }

    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
