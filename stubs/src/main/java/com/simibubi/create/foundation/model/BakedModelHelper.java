// Stand-in for Create: com.simibubi.create.foundation.model.BakedModelHelper.
package com.simibubi.create.foundation.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BakedModelHelper {
    private static final int STRIDE = 8;

    /**
     * A copy of the quad vertex data with each vertex position clamped into the crop box and then moved by
     * moveBy (block vertex layout: x, y, z as float bits first in each 8-int vertex). Texture coordinates are
     * kept.
     */
    public static int[] cropAndMove(int[] vertexData, TextureAtlasSprite sprite, AABB crop, Vec3 moveBy) {
        // The sprite is never read here, while Create also moves the texture coordinates of each
        // cropped vertex within the sprite, so the texture is cut rather than squeezed.
        int[] out = vertexData.clone();
        for (int v = 0; v + 2 < out.length; v += STRIDE) {
            float x = Float.intBitsToFloat(out[v]);
            float y = Float.intBitsToFloat(out[v + 1]);
            float z = Float.intBitsToFloat(out[v + 2]);
            x = (float) (Math.max(crop.minX, Math.min(crop.maxX, x)) + moveBy.x);
            y = (float) (Math.max(crop.minY, Math.min(crop.maxY, y)) + moveBy.y);
            z = (float) (Math.max(crop.minZ, Math.min(crop.maxZ, z)) + moveBy.z);
            out[v] = Float.floatToRawIntBits(x);
            out[v + 1] = Float.floatToRawIntBits(y);
            out[v + 2] = Float.floatToRawIntBits(z);
        }
        return out;
    }
}
