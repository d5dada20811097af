// Stand-in for Minecraft: net.minecraft.core.component.DataComponentPatch, changes to an item's default data (only the empty one is used).
package net.minecraft.core.component;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();

    private DataComponentPatch() {
    }

    public boolean isEmpty() { return true; }
}
