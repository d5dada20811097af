// Stand-in for Minecraft: net.minecraft.nbt.LongArrayTag, an NBT array of longs.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsArray() { return data; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints the longs without Minecraft's L suffix on each element, e.g. [L;1,2] rather than
     * [L;1L,2L].
     */
    @Override public String toString() { return "[L;" + Arrays.toString(data).replace("[", "").replace("]", "").replace(" ", "") + "]"; }
}
