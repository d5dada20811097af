// Stand-in for Minecraft: net.minecraft.nbt.ShortTag, an NBT short.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always new; Minecraft reuses cached small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}
