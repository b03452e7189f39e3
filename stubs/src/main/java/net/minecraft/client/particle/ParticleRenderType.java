// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT");

    /** Draws nothing; the name is kept for reading. */
    final class Named implements ParticleRenderType {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
