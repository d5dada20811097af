// Stand-in for Create: com.simibubi.create.foundation.model.ModelSwapper.
package com.simibubi.create.foundation.model;

/** Replaces baked models after loading with the registered wrappers. */
public class ModelSwapper {
    private final CustomBlockModels customBlockModels = new CustomBlockModels();

    public CustomBlockModels getCustomBlockModels() {
        return customBlockModels;
    }
}
