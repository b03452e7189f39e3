// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor QUARTZ = new MapColor(14, 0xFFFCF5);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int col;
    public final int id;

    /**
     * Unlike Minecraft's constructor, this records no table by id, so an id cannot be turned back
     * into a colour.
     */
    private MapColor(int id, int col) { this.id = id; this.col = col; }

    /** ABGR colour at the given shade, as map items draw it. */
    public int calculateRGBColor(Brightness b) {
        if (this == NONE) return 0;
        int m = b.modifier;
        int r = (col >> 16 & 255) * m / 255, g = (col >> 8 & 255) * m / 255, bl = (col & 255) * m / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }

    public enum Brightness {
        /**
         * Minecraft's Brightness also has a LOWEST shade with modifier 135, which is absent here.
         */
        LOW(180), NORMAL(220), HIGH(255);

        public final int modifier;

        Brightness(int m) { this.modifier = m; }
    }
}
