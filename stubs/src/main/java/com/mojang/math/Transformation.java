// Stand-in for Mojang libraries: com.mojang.math.Transformation.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** An affine transformation held as a 4x4 matrix. */
public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    /** The same transformation applied about origin instead of about (0, 0, 0). */
    public Transformation applyOrigin(Vector3f origin) {
        return new Transformation(new Matrix4f().translation(origin).mul(matrix).translate(-origin.x, -origin.y, -origin.z));
    }
}
