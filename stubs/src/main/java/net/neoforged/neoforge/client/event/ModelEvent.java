// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ModelEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public abstract class ModelEvent extends Event implements IModBusEvent {
    /** Collects the geometry loaders that model files name in their "loader" field. */
    public static class RegisterGeometryLoaders extends ModelEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders = new LinkedHashMap<>();

        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            if (loaders.putIfAbsent(key, loader) != null) {
                throw new IllegalStateException("Geometry loader " + key + " registered twice");
            }
        }

        public Map<ResourceLocation, IGeometryLoader<?>> getLoaders() {
            return loaders;
        }
    }

    /** Lets mods replace baked models once all are baked; the map is the live one. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        /**
         * Only the model map is offered; NeoForge's event also gives the model bakery and the
         * texture getter.
         */
        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
