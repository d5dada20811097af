// Stand-in for Catnip: net.createmod.catnip.render.SuperByteBuffer, a model buffer with a transform, light and
// colour. It keeps the quads of its baked model, and rendering puts their vertices into the consumer.
package net.createmod.catnip.render;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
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

    /**
     * Each quad's whole vertices, moved by the pose and then the buffer's transform: position, the
     * quad's colour tinted by the buffer's, uv (shifted to the target sprite when a shift is set),
     * overlay, the buffer's light and the turned normal; the transform is then reset.
     */
    public void renderInto(PoseStack stack, VertexConsumer consumer) {
        Matrix4f matrix = new Matrix4f(stack.last().pose()).mul(transform);
        Matrix3f normalMatrix = new Matrix3f(stack.last().normal()).mul(new Matrix3f(transform).invert().transpose());
        TextureAtlasSprite from = spriteShift == null ? null : spriteShift.getOriginal();
        TextureAtlasSprite to = spriteShift == null ? null : spriteShift.getTarget();
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            for (int i = 0; i + 7 < data.length; i += 8) {
                int tint = data[i + 3];
                float u = Float.intBitsToFloat(data[i + 4]);
                float v = Float.intBitsToFloat(data[i + 5]);
                if (to != null) {
                    u = to.getU0() + (SpriteShiftEntry.getUnInterpolatedU(from, u) + scrollU) * (to.getU1() - to.getU0());
                    v = to.getV0() + (SpriteShiftEntry.getUnInterpolatedV(from, v) + scrollV) * (to.getV1() - to.getV0());
                }
                int packed = data[i + 7];
                Vector3f normal = normalMatrix.transform(new Vector3f((byte) packed / 127f, (byte) (packed >> 8) / 127f,
                        (byte) (packed >> 16) / 127f));
                consumer.addVertex(matrix, Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]), Float.intBitsToFloat(data[i + 2]))
                        .setColor(channel(tint, color, 16), channel(tint, color, 8), channel(tint, color, 0), channel(tint, color, 24))
                        .setUv(u, v)
                        .setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF)
                        .setLight(light)
                        .setNormal(normal.x, normal.y, normal.z);
            }
        }
        // Only the transform is reset here. Light, overlay, colour and UV shift stay set for the
        // next render, whereas Catnip's buffer also resets those after rendering.
        transform.identity();
    }

    /** One 8-bit channel of the vertex colour (ABGR as baked) times the buffer's (ARGB). */
    private static int channel(int vertexAbgr, int argb, int shift) {
        int vertexShift = shift == 16 ? 0 : shift == 0 ? 16 : shift;
        return (vertexAbgr >> vertexShift & 255) * (argb >> shift & 255) / 255;
    }
}
