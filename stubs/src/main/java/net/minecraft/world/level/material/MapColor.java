// Stand-in for Minecraft: net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

/** A map colour: an id and an RGB value, shaded by brightness. */
public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor COLOR_PINK = new MapColor(20, 15892389);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(40, 12159267);
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(44, 8874850);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        // Ids outside 0 to 63 give NONE here, whereas Minecraft's throws for them; most ids have
        // no colour defined in this stub, so they also give NONE.
        MapColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return color == null ? NONE : color;
    }

    /** The colour shaded by the brightness, as ABGR with full alpha. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) {
            return 0;
        }
        int m = brightness.modifier;
        int r = (col >> 16 & 255) * m / 255;
        int g = (col >> 8 & 255) * m / 255;
        int b = (col & 255) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    public static int getColorFromPackedId(int packed) {
        int unsigned = packed & 255;
        return byId(unsigned >> 2).calculateRGBColor(Brightness.byId(unsigned & 3));
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        static Brightness byId(int id) {
            return values()[id & 3];
        }
    }
}
