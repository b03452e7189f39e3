package com.talvitia.advancedwar.client.particle;

import java.util.function.DoubleSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Soft, view-facing smoke or fire puff. It grows, drifts with drag and lift,
 * and fades out over the last part of its life; the provider options bake
 * the look variant in.
 */
public class SmokeParticle extends TextureSheetParticle {

    /** Smoke-plume sprites. */
    public static SpriteSet trailSprites;
    /** Fire sprites. */
    public static SpriteSet fireSprites;

    private final SpriteSet sprites;
    private final float startSize, endSize;
    private final boolean fire;
    private final float r0, g0, b0;
    private final float r1, g1, b1;
    private final float drag;
    private final float lift;
    /** Optional height source the particle rides along with. */
    private DoubleSupplier follow;
    private double followScale;
    private double followLast;

    public SmokeParticle(ClientLevel level, double x, double y, double z,
            double xd, double yd, double zd,
            SpriteSet sprites, float maxSize, int lifetime,
            boolean fire, int color, float drag, float lift) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Start size is 22% and end size 50% of maxSize, e.g. maxSize 2 grows from 0.44 to 1.0.
        this.startSize = maxSize * 0.22f;
        this.endSize = maxSize * 0.5f;
        this.quadSize = startSize;
        // Lifetime is jittered to 80–120% of the request and truncated, e.g. 40 gives 32 to 47
        // ticks.
        this.lifetime = (int) (lifetime * (0.8f + random.nextFloat() * 0.4f));
        this.fire = fire;
        this.hasPhysics = false;
        this.gravity = 0f;
        this.drag = drag;
        this.lift = lift;
        float v = 0.85f + random.nextFloat() * 0.15f; // per-particle tint variation
        this.r1 = (color >> 16 & 0xFF) / 255f * v;
        this.g1 = (color >> 8 & 0xFF) / 255f * v;
        this.b1 = (color & 0xFF) / 255f * v;
        // Fire starts from a fixed hot color and blends toward the tinted color in tick; smoke
        // starts at its final color.
        this.r0 = fire ? 1f : r1;
        this.g0 = fire ? 0.72f : g1;
        this.b0 = fire ? 0.30f : b1;
        this.rCol = r0;
        this.gCol = g0;
        this.bCol = b0;
        this.alpha = fire ? 1f : 0.85f;
        // Random roll: view-facing quads read identical without it.
        this.roll = random.nextFloat() * Mth.TWO_PI;
        this.oRoll = roll;
        // Picks one of 12 frames at random, treating the sprite set as 12 evenly spaced frames.
        setSprite(sprites.get(random.nextInt(12), 11));
    }

    /**
     * Pin this particle to a moving host: it translates by the host's height
     * delta times {@code scale}. The starting height is captured now.
     */
    public SmokeParticle follow(DoubleSupplier yGetter, double scale) {
        this.follow = yGetter;
        this.followScale = scale;
        this.followLast = yGetter.getAsDouble();
        return this;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        // Age is compared before it increments, so the particle is removed on the tick after age
        // reached lifetime.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        if (follow != null) {
            double dy = follow.getAsDouble();
            // Only the host's height change since the last tick is applied, so the absolute host
            // height never matters; scale 0.5 moves half as far.
            y += (dy - followLast) * followScale;
            followLast = dy;
            setPos(x, y, z);
        }
        float f = (float) age / lifetime;
        // With f in (0, 1], size is 75% of the way to endSize at half life.
        quadSize = startSize + (endSize - startSize) * (1f - (1f - f) * (1f - f)); // ease-out expand
        xd *= drag;
        // Lift is added after drag each tick, so with drag below 1 vertical speed settles at lift
        // / (1 - drag), e.g. 0.01 / 0.1 = 0.1.
        yd = yd * drag + lift;
        zd *= drag;
        move(xd, yd, zd);
        roll += 0.01f * (random.nextFloat() - 0.5f);
        if (fire) {
            // Fire ramps quickly from its hot start color to the smoke color.
            float u = Math.min(1f, f * 3.2f);
            rCol = Mth.lerp(u, r0, r1);
            gCol = Mth.lerp(u, g0, g1);
            bCol = Mth.lerp(u, b0, b1);
        }
        // Alpha holds at its start value until 60% of life, then falls linearly to 0; at f 0.8 it
        // is half.
        alpha = f > 0.6f ? (1f - f) / 0.4f * (fire ? 1f : 0.85f) : (fire ? 1f : 0.85f);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTicks) {
        // Fire is fullbright for the first 60% of its life, then takes world light so the dying
        // puff reads as smoke.
        return fire && age < lifetime * 0.6f ? 0xF000F0 : super.getLightColor(partialTicks);
    }

    /** Factory options baking the visual variant. */
    public record Provider(SpriteSet sprites, float size, int life,
            boolean fire, int color, float drag, float lift) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            return new SmokeParticle(level, x, y, z, dx, dy, dz,
                    sprites, size, life, fire, color, drag, lift);
        }
    }
}
