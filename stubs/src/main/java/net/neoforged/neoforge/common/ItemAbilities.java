// Stand-in for NeoForge: net.neoforged.neoforge.common.ItemAbilities.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    /** Shears carving a block, as shears do to a pumpkin. */
    public static final ItemAbility SHEARS_CARVE = ItemAbility.get("shears_carve");

    private ItemAbilities() {
    }
}
