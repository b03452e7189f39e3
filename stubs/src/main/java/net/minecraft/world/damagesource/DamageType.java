// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
