// Stand-in for Create: com.simibubi.create.api.registry.SimpleRegistry.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/** Values attached to keys (blocks, mostly); a block state looks up its block. */
public class SimpleRegistry<K, V> {
    private final Map<Object, V> entries = new HashMap<>();

    public void register(K key, V value) {
        // Registering a key twice overwrites it here; Create throws.
        entries.put(key, value);
    }

    public V get(K key) {
        return entries.get(key);
    }

    public V get(BlockState state) {
        return entries.get(state.getBlock());
    }
}
