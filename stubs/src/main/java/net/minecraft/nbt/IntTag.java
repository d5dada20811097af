// Stand-in for Minecraft: net.minecraft.nbt.IntTag, an NBT int.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Always new; Minecraft reuses cached small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + ""; }
}
