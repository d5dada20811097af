// Stand-in for Flywheel: dev.engine_room.flywheel.lib.util.RendererReloadCache.
package dev.engine_room.flywheel.lib.util;

public class RendererReloadCache<T, U> {
}
