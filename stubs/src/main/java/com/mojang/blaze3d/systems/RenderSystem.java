// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** There is no GL context: the render state is recorded in these fields and nothing is drawn. */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();
    private static Supplier<ShaderInstance> shader;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static int[] scissor;
    private static GlStateManager.SourceFactor[] sourceFactors;
    private static GlStateManager.DestFactor[] destFactors;

    /**
     * Every call here takes effect at once from any thread, while Minecraft's RenderSystem checks
     * for the render thread and queues or rejects calls from others.
     */
    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
        RenderSystem.shader = shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES.put(unit, texture);
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        // Null stands for the default here; Minecraft instead sets source alpha and one minus
        // source alpha for color, and one and zero for alpha.
        sourceFactors = null;
        destFactors = null;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        sourceFactors = new GlStateManager.SourceFactor[] {srcColor, srcAlpha};
        destFactors = new GlStateManager.DestFactor[] {dstColor, dstAlpha};
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }
}
