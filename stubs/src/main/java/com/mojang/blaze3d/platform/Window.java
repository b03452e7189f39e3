// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.blaze3d.platform;

/** The game window's size and GUI scale; no window is opened. */
public final class Window {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1.0);
    }

    /** The largest scale up to maxScale (0 for no limit) that keeps the GUI at least 320 x 240. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            ++scale;
        }
        return scale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
