// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** Client hooks of an item. */
public interface IClientItemExtensions {
    /** The renderer for an item whose model is drawn in code; null when it has none. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Gives null in this stub, unlike NeoForge, whose default returns the item renderer's
        // shared block entity renderer.
        return null;
    }
}
