// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.baked.PartialModel, a model loaded by id outside
// any block state. One instance per id; its model is the one the client's model manager bakes for the id.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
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

    /** The baked model; null until the client has baked its models, the missing model when no model file has the id. */
    public BakedModel get() {
        return Minecraft.getInstance().getModelManager().getModel(modelLocation);
    }

    @Override
    public String toString() {
        return "PartialModel[" + modelLocation + "]";
    }
}
