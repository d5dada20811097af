// Stand-in for Minecraft client: net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

/** Packs block and sky light (0 to 15 each) into the int the vertex format carries, and toggles the light layer. */
public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private boolean lightLayerOn;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
        // Only a flag is set here, while Minecraft binds the lightmap texture for shaders to
        // sample.
        lightLayerOn = true;
    }

    public void turnOffLightLayer() {
        lightLayerOn = false;
    }
}
