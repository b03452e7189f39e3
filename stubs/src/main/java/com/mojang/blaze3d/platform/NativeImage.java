// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.blaze3d.platform;

/** An image kept as plain pixels in memory (ABGR ints, as Minecraft packs them). */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT,
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
