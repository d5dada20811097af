// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.Models, one model per partial model. Nothing is
// baked here, so a partial's model has no meshes.
package dev.engine_room.flywheel.lib.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public class Models {
    private static final Map<PartialModel, Model> PARTIAL = new ConcurrentHashMap<>();

    public static Model partial(PartialModel partial) {
        return PARTIAL.computeIfAbsent(partial, p -> new SimpleModel(List.of()));
    }
}
