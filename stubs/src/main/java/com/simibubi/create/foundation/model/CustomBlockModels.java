// Stand-in for Create: com.simibubi.create.foundation.model.CustomBlockModels.
package com.simibubi.create.foundation.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

/** Model wrappers to apply to blocks' baked models, by block id. */
public class CustomBlockModels {
    private final Map<ResourceLocation, Function<BakedModel, ? extends BakedModel>> funcs = new HashMap<>();

    /**
     * The wrapper is only stored here, and no baked model is ever wrapped with it, unlike Create,
     * which applies it after models load.
     */
    public void register(ResourceLocation block, Function<BakedModel, ? extends BakedModel> func) {
        funcs.put(block, func);
    }
}
