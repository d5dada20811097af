// Stand-in for Minecraft client: net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    private RenderTarget particlesTarget;

    /** The plain level keeps no light map, so every position is lit fully by block and sky. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }

    /** Set only when shader transparency is on, which it never is here. */
    public RenderTarget getParticlesTarget() {
        return particlesTarget;
    }
}
