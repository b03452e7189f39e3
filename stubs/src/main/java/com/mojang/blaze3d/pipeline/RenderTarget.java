// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer of a size; nothing is drawn into it. */
public abstract class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(boolean useDepth) {
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
    }
}
