// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = of("metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType SNOW = of("snow");
    /**
     * Uses block.empty.* ids like the rest; Minecraft's EMPTY uses its single intentionally empty
     * sound event.
     */
    public static final SoundType EMPTY = of("empty");
    public static final SoundType SAND = of("sand");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks");

    public final float volume;
    public final float pitch;
    /**
     * Only the place sound has a getter here; Minecraft also exposes the other four.
     */
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch;
        this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound;
        this.hitSound = hitSound; this.fallSound = fallSound;
    }

    private static SoundType of(String n) {
        return new SoundType(1.0F, 1.0F, ev(n, "break"), ev(n, "step"), ev(n, "place"), ev(n, "hit"), ev(n, "fall"));
    }

    private static SoundEvent ev(String n, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + n + "." + what));
    }

    public SoundEvent getPlaceSound() { return placeSound; }
}
