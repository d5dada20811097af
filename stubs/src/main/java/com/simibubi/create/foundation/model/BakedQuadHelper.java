// Stand-in for Create: com.simibubi.create.foundation.model.BakedQuadHelper.
package com.simibubi.create.foundation.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

public class BakedQuadHelper {
    /** The same quad (tint, face, sprite, shading) with other vertex data. */
    public static BakedQuad cloneWithCustomGeometry(BakedQuad quad, int[] vertexData) {
        return new BakedQuad(vertexData, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade());
    }
}
