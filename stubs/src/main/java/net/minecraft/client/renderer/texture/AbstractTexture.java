// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

/** A GPU texture; with no GPU it keeps only its sampling settings. */
public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        // Only stored here; Minecraft also sets the GL min and mag filters on the bound texture.
        this.blur = blur;
        this.mipmap = mipmap;
    }

    @Override
    public void close() {
    }
}
