// Stand-in for Create: com.simibubi.create.foundation.render.RenderTypes.
package com.simibubi.create.foundation.render;

import net.minecraft.client.renderer.RenderType;

public class RenderTypes {
    /** Glowing overlays; drawn in the translucent layer here. */
    public static RenderType additive() {
        return RenderType.translucent();
    }
}
