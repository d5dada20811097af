/*
 * Fills the int arrays behind baked quads one vertex at a time, so model code can build quads
 * straight into vertex data without a vertex consumer.
 */
package com.rallarel.loconautics.client;

import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.IQuadTransformer;

/**
 * Writes vertices into {@code BakedQuad} vertex data in the block vertex layout: eight ints per vertex, position at
 * 0-2, colour at 3, uv at 4-5, light at 6 and the normal at 7.
 */
@OnlyIn(Dist.CLIENT)
public final class QuadVertices {

    /** Opaque white: the quad keeps its sprite's colours and any tint is applied on top. */
    private static final int WHITE = 0xFFFFFFFF;

    private QuadVertices() {}

    /**
     * Writes vertex {@code vertex} (0-3) of the quad held in {@code data}. The colour is white and the packed light 0,
     * so the renderer lights the quad from the world; the normal is the face's unit vector.
     */
    public static void put(int[] data, int vertex, float x, float y, float z, float u, float v, Direction face) {
        // With eight ints per vertex, vertex 2 starts at index 16, so data must hold 32 ints for a
        // full four-vertex quad.
        int offset = vertex * IQuadTransformer.STRIDE;
        // Floats are stored as their raw bit patterns, which the renderer reads back as the same
        // floats.
        data[offset] = Float.floatToRawIntBits(x);
        data[offset + 1] = Float.floatToRawIntBits(y);
        data[offset + 2] = Float.floatToRawIntBits(z);
        data[offset + 3] = WHITE;
        data[offset + 4] = Float.floatToRawIntBits(u);
        data[offset + 5] = Float.floatToRawIntBits(v);
        data[offset + 6] = 0;
        data[offset + 7] = packNormal(face);
    }

    /** Each normal component as a signed byte scaled by 127, x in the lowest byte. */
    private static int packNormal(Direction face) {
        int nx = face.getStepX() * 127;
        int ny = face.getStepY() * 127;
        int nz = face.getStepZ() * 127;
        // Example: UP gives (0, 127, 0), packed as 0x7F00; DOWN gives ny = -127, whose low byte
        // 0x81 makes 0x8100.
        return (nx & 0xFF) | (ny & 0xFF) << 8 | (nz & 0xFF) << 16;
    }
}
