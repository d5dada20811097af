// Stand-in for NeoForge: net.neoforged.neoforge.client.model.QuadTransformers.
package net.neoforged.neoforge.client.model;

import com.mojang.math.Transformation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class QuadTransformers {
    private QuadTransformers() {
    }

    /** Moves each vertex position by the transformation and turns its packed normal with it. */
    public static IQuadTransformer applying(Transformation transform) {
        Matrix4f matrix = transform.getMatrix();
        Matrix3f normalMatrix = new Matrix3f(matrix).invert().transpose();
        return quad -> {
            int[] data = quad.getVertices();
            for (int i = 0; i < data.length / IQuadTransformer.STRIDE; i++) {
                int base = i * IQuadTransformer.STRIDE;
                Vector4f pos = new Vector4f(Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]),
                        Float.intBitsToFloat(data[base + 2]), 1f);
                matrix.transform(pos);
                data[base] = Float.floatToRawIntBits(pos.x / pos.w);
                data[base + 1] = Float.floatToRawIntBits(pos.y / pos.w);
                data[base + 2] = Float.floatToRawIntBits(pos.z / pos.w);
                int packed = data[base + 7];
                Vector3f normal = new Vector3f((byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f);
                normalMatrix.transform(normal);
                if (normal.lengthSquared() > 0) {
                    normal.normalize();
                }
                data[base + 7] = (packed & 0xFF000000) | (((byte) Math.round(normal.x * 127)) & 0xFF)
                        | ((((byte) Math.round(normal.y * 127)) & 0xFF) << 8) | ((((byte) Math.round(normal.z * 127)) & 0xFF) << 16);
            }
        };
    }
}
