// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidType;

/** The client extensions registered through RegisterClientExtensionsEvent. */
public final class ClientExtensionsManager {
    static final Map<Block, IClientBlockExtensions> BLOCKS = new HashMap<>();
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new HashMap<>();

    private ClientExtensionsManager() {
    }

    static <K, V> void register(Map<K, V> map, V extensions, K[] keys) {
        for (K key : keys) {
            if (map.putIfAbsent(key, extensions) != null) {
                throw new IllegalStateException("Client extensions for " + key + " registered twice");
            }
        }
    }
}
