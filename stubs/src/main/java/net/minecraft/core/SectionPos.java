// Stand-in for Minecraft: net.minecraft.core.SectionPos, the position of a 16x16x16 chunk section.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return of(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
}
