// Stand-in for Create: com.simibubi.create.foundation.item.render.CustomRenderedItemModel.
package com.simibubi.create.foundation.item.render;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/** The baked model of an item drawn in code; keeps the model it was made from. */
public class CustomRenderedItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * isCustomRenderer is not overridden here, so the wrapped model answers it, while Create's
     * model returns true.
     */
    public CustomRenderedItemModel(BakedModel originalModel) {
        super(originalModel);
    }

    public BakedModel getOriginalModel() {
        return originalModel;
    }
}
