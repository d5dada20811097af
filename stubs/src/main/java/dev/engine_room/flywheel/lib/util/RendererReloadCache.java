// Stand-in for Flywheel: dev.engine_room.flywheel.lib.util.RendererReloadCache, computes each value once per key.
package dev.engine_room.flywheel.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RendererReloadCache<T, U> {
    /**
     * Never cleared here, while Flywheel empties such caches when the renderers reload.
     */
    private final Map<T, U> values = new ConcurrentHashMap<>();
    private final Function<T, U> factory;

    public RendererReloadCache(Function<T, U> factory) {
        this.factory = factory;
    }

    public U get(T key) {
        return values.computeIfAbsent(key, factory);
    }
}
