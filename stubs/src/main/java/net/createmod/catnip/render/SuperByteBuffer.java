// Stand-in for Catnip: net.createmod.catnip.render.SuperByteBuffer, a model buffer with a transform, light and
// colour. It keeps the quads of its baked model, and rendering puts their vertices into the consumer.
package net.createmod.catnip.render;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SuperByteBuffer {
    public final Matrix4f transform = new Matrix4f();
    private final List<BakedQuad> quads = new ArrayList<>();
    private int light;
    private int overlay;
    private int color = 0xFFFFFFFF;
    private SpriteShiftEntry spriteShift;
    private float scrollU;
    private float scrollV;

    /** The buffer of a model's quads in the given state; none for a model not baked. */
    public SuperByteBuffer(BakedModel model, BlockState state) {
        if (model != null) {
            RandomSource random = RandomSource.create();
            for (Direction side : Direction.values()) quads.addAll(model.getQuads(state, side, random));
            quads.addAll(model.getQuads(state, null, random));
        }
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        return translate((float) x, (float) y, (float) z);
    }

    public SuperByteBuffer translate(Vec3 vec) {
        return translate(vec.x, vec.y, vec.z);
    }

    public SuperByteBuffer center() {
        return translate(.5f, .5f, .5f);
    }

    public SuperByteBuffer uncenter() {
        return translate(-.5f, -.5f, -.5f);
    }

    public SuperByteBuffer rotateXDegrees(float degrees) {
        transform.rotateX((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer rotateYDegrees(float degrees) {
        transform.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer rotateZDegrees(float degrees) {
        transform.rotateZ((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        center();
        transform.rotate(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ());
        return uncenter();
    }

    public SuperByteBuffer light(int packedLight) {
        this.light = packedLight;
        return this;
    }

    public SuperByteBuffer overlay(int packedOverlay) {
        this.overlay = packedOverlay;
        return this;
    }

    public SuperByteBuffer color(int r, int g, int b, int a) {
        this.color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }

    public SuperByteBuffer shiftUV(SpriteShiftEntry entry) {
        this.spriteShift = entry;
        return this;
    }

    public SuperByteBuffer shiftUVScrolling(SpriteShiftEntry entry, float scrollU, float scrollV) {
        this.spriteShift = entry;
        this.scrollU = scrollU;
        this.scrollV = scrollV;
        return this;
    }

    /** Each quad's vertices, moved by the pose and then the buffer's transform, with the buffer's light; the transform is then reset. */
    public void renderInto(PoseStack stack, VertexConsumer consumer) {
        Matrix4f matrix = new Matrix4f(stack.last().pose()).mul(transform);
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            for (int i = 0; i + 2 < data.length; i += 8) {
                consumer.addVertex(matrix, Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]), Float.intBitsToFloat(data[i + 2]))
                        .setLight(light);
            }
        }
        transform.identity();
    }
}
