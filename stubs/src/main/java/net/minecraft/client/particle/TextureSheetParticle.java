// Stand-in for Minecraft client: net.minecraft.client.particle.TextureSheetParticle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle drawn as one camera-facing quad textured with a sprite. */
public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            setSprite(sprites.get(age, lifetime));
        }
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /** Emits the quad facing the camera, at the particle's interpolated place relative to the camera. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Always starts from the camera's rotation; the real particle takes its rotation from
        // getFacingCameraMode, which subclasses may override.
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) {
            rotation.rotateZ(oRoll + (roll - oRoll) * partialTick);
        }
        float px = (float) (xo + (x - xo) * partialTick - camera.getPosition().x);
        float py = (float) (yo + (y - yo) * partialTick - camera.getPosition().y);
        float pz = (float) (zo + (z - zo) * partialTick - camera.getPosition().z);
        renderRotatedQuad(buffer, rotation, px, py, pz, partialTick);
    }

    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float partialTick) {
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        vertex(buffer, rotation, x, y, z, 1.0F, -1.0F, size, sprite.getU1(), sprite.getV1(), light);
        vertex(buffer, rotation, x, y, z, 1.0F, 1.0F, size, sprite.getU1(), sprite.getV0(), light);
        vertex(buffer, rotation, x, y, z, -1.0F, 1.0F, size, sprite.getU0(), sprite.getV0(), light);
        vertex(buffer, rotation, x, y, z, -1.0F, -1.0F, size, sprite.getU0(), sprite.getV1(), light);
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float cornerX,
                        float cornerY, float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        buffer.addVertex(corner.x, corner.y, corner.z).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }
}
