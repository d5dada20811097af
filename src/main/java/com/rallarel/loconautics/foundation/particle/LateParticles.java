/*
 * Keeps a private list of particles and draws them in one pass each time renderAll runs. Any
 * thread may queue particles through add. renderAll moves queued particles into the live list,
 * drops dead ones and publishes the count. It then sorts the rest by distance from the camera and
 * draws them farthest first, in a single quad batch using the particle shader and atlas.
 * Model-view, blend, depth-mask and light-layer state are set for the batch and reset afterwards,
 * and output goes to the shader-transparency particles target when that mode is on.
 */
package com.rallarel.loconautics.foundation.particle;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class LateParticles {
    /**
     * Read and written only by renderAll and clear, with no synchronization, unlike PENDING.
     */
    private static final List<Particle> LIVE = new ArrayList<>();
    /**
     * Lock-free hand-off so add can run on any thread; entries join LIVE at the next renderAll.
     */
    private static final Queue<Particle> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * Set on each renderAll after dead particles are removed, and volatile so readers such as
     * SmokeGovernor on other threads see the latest value.
     */
    private static volatile int liveCount;

    public static int liveCount() {
        return liveCount;
    }

    private record Ranked(Particle particle, double distanceSqr) {}

    private LateParticles() {}

    public static void add(Particle particle) {
        PENDING.add(particle);
    }

    public static void clear() {
        PENDING.clear();
        LIVE.clear();
    }

    /**
     * Squared distance from the eye to the centre of the bounding box; squares sort the same as
     * distances, so no square root is needed. Example: box x from 0 to 2 with eye x at 0 gives dx
     * = 1.
     */
    private static double distanceSqr(Particle particle, Vec3 eye) {
        AABB box = particle.getBoundingBox();
        double dx = (box.minX + box.maxX) * 0.5 - eye.x;
        double dy = (box.minY + box.maxY) * 0.5 - eye.y;
        double dz = (box.minZ + box.maxZ) * 0.5 - eye.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static void renderAll(Camera camera, Matrix4f modelView, float partialTick) {
        for (Particle added = PENDING.poll(); added != null; added = PENDING.poll()) {
            LIVE.add(added);
        }

        // Dead particles are removed before counting and before the empty check, so they are
        // neither counted nor drawn.
        LIVE.removeIf(particle -> !particle.isAlive());
        liveCount = LIVE.size();

        // Returning here leaves all render state untouched when there is nothing to draw.
        if (LIVE.isEmpty()) {
            return;
        }

        Vec3 eye = camera.getPosition();
        List<Ranked> ranked = new ArrayList<>(LIVE.size());

        for (Particle particle : LIVE) {
            ranked.add(new Ranked(particle, distanceSqr(particle, eye)));
        }

        // Farthest first, so translucent particles blend back to front.
        ranked.sort(Comparator.<Ranked>comparingDouble(e -> -e.distanceSqr()));

        Minecraft minecraft = Minecraft.getInstance();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();

        // Push then overwrite, so popMatrix at the end restores the caller's model-view matrix.
        modelViewStack.pushMatrix();
        modelViewStack.set(modelView);
        RenderSystem.applyModelViewMatrix();

        minecraft.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
        RenderSystem.enableDepthTest();

        // With shader transparency, particles go to their own target with depth writes on;
        // otherwise they go to the current target with depth writes off, so translucent quads
        // don't hide each other.
        RenderTarget particlesTarget = Minecraft.useShaderTransparency()
            ? minecraft.levelRenderer.getParticlesTarget()
            : null;
        if (particlesTarget != null) {
            particlesTarget.bindWrite(false);
        }

        RenderSystem.depthMask(particlesTarget != null);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Every particle appends into this one buffer, which is drawn with a single call.
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.PARTICLE
        );

        for (Ranked entry : ranked) {
            entry.particle().render(buffer, camera, partialTick);
        }

        // build returns null when no particle emitted vertices, in which case the draw is skipped.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Rebinds the main target so later rendering doesn't land in the particles target.
        if (particlesTarget != null) {
            minecraft.getMainRenderTarget().bindWrite(false);
        }

        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        minecraft.gameRenderer.lightTexture().turnOffLightLayer();

        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}
