// Stand-in for Minecraft: net.minecraft.nbt.ByteTag, an NBT byte.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * Always new; Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "b"; }
}
