// Stand-in for Minecraft client: net.minecraft.client.renderer.RenderBuffers.
package net.minecraft.client.renderer;

/**
 * Holds only the main buffer source, unlike the real class's several buffer sets.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
