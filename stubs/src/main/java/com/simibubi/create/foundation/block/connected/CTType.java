// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTType.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.resources.ResourceLocation;

/** A connected-texture layout: which neighbours matter and which tile of the sheet a context picks. */
public interface CTType {
    ResourceLocation getId();

    int getSheetSize();

    ConnectedTextureBehaviour.ContextRequirement getContextRequirement();

    int getTextureIndex(ConnectedTextureBehaviour.CTContext context);
}
