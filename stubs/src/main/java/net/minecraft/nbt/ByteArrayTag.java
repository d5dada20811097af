// Stand-in for Minecraft: net.minecraft.nbt.ByteArrayTag, an NBT array of bytes.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints the bytes without Minecraft's B suffix on each element, e.g. [B;1,2] rather than
     * [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replace("[", "").replace("]", "").replace(" ", "") + "]"; }
}
