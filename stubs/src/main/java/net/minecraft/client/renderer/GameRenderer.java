// Stand-in for Minecraft client: net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public static ShaderInstance getParticleShader() {
        return PARTICLE_SHADER;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /**
     * One frame into the recording buffers: the camera goes to the camera entity, the level is
     * drawn from there, then the GUI over it.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.renderBuffers().bufferSource().drawn().clear();
        if (renderLevel && minecraft.level != null && minecraft.cameraEntity != null) {
            mainCamera.setup(minecraft.cameraEntity, deltaTracker.getGameTimeDeltaPartialTick(true));
            float aspect = (float) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getGuiScaledHeight();
            minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera,
                    new Matrix4f().perspective((float) Math.toRadians(70), aspect, 0.05F, 256));
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (minecraft.level != null) {
            minecraft.gui.render(graphics, deltaTracker);
        }
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(true));
        }
        graphics.flush();
    }

    /** The blur post-effect has no frame to blur here; the call is dropped. */
    public void processBlurEffect(float partialTick) {
    }
}
