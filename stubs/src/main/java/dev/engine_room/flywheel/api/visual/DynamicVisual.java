// Stand-in for Flywheel: dev.engine_room.flywheel.api.visual.DynamicVisual, a visual updated every frame.
package dev.engine_room.flywheel.api.visual;

import org.joml.FrustumIntersection;

public interface DynamicVisual {
    interface Context {
        float partialTick();

        FrustumIntersection frustum();
    }
}
