// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.TransformedInstance, an instance placed by a pose matrix.
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

public class TransformedInstance extends AbstractInstance implements FlatLit {
    public final Matrix4f pose = new Matrix4f();
    public int light;
    public int color = 0xFFFFFFFF;

    public TransformedInstance setTransform(PoseStack stack) {
        pose.set(stack.last().pose());
        return this;
    }

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance setZeroTransform() {
        pose.zero();
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    public TransformedInstance rotateXDegrees(float degrees) {
        pose.rotateX((float) Math.toRadians(degrees));
        return this;
    }

    public TransformedInstance rotateYDegrees(float degrees) {
        pose.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    public TransformedInstance rotateZDegrees(float degrees) {
        pose.rotateZ((float) Math.toRadians(degrees));
        return this;
    }

    public TransformedInstance color(int r, int g, int b, int a) {
        // Packed into one ARGB int here, so color(255, 0, 0, 128) gives 0x80FF0000, while Flywheel
        // keeps four separate byte fields.
        this.color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        this.light = packedLight;
        return this;
    }
}
