// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.baked.PartialModel, a model loaded by id outside
// any block state. One instance per id; nothing is baked here, so get() stays null.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class PartialModel {
    private static final Map<ResourceLocation, PartialModel> ALL = new ConcurrentHashMap<>();

    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return ALL.computeIfAbsent(modelLocation, PartialModel::new);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }

    public BakedModel get() {
        return null;
    }

    @Override
    public String toString() {
        return "PartialModel[" + modelLocation + "]";
    }
}
