/*
 * Rasterises per-chunk map colour bytes into one square RGBA texture, building the image on a
 * background task and handing it to the texture on a later tick. rebuildAsync snapshots the colour
 * map, fills a fresh NativeImage off-thread and parks it in the pending slot. tick takes whatever
 * image is waiting and either registers it as a new DynamicTexture or copies it into the existing
 * one and uploads. free releases the registered texture and any waiting image. isTextureValid
 * turns true only once tick has consumed an image.
 */
package com.rallarel.loconautics.content.schedule.map.client;

import com.rallarel.loconautics.LoconauticsConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

public class MapRasterTexture {

    public static final ResourceLocation TEXTURE_LOC = LoconauticsConstants.id("advanced_schedule_map");
    /**
     * Each chunk cell is drawn as 16×16 pixels, one per byte of its colour array, so 8 grid chunks
     * give a 128-pixel texture side.
     */
    private static final int PX_PER_CHUNK = 16;

    private final int gridChunks;
    private final int viewOriginX;
    private final int viewOriginZ;
    private final int texSize;

    private DynamicTexture texture;
    private boolean textureValid;
    /**
     * Volatile because the background task clears it in its finally block while other threads read
     * it.
     */
    private volatile boolean rebuilding;
    /**
     * Holds at most one finished image waiting for tick. Whoever swaps an image out owns it and
     * must close it or hand it to a texture.
     */
    private final AtomicReference<NativeImage> pending = new AtomicReference<>(null);

    public MapRasterTexture(int gridChunks, int viewOriginX, int viewOriginZ) {
        this.gridChunks = gridChunks;
        this.viewOriginX = viewOriginX;
        this.viewOriginZ = viewOriginZ;
        this.texSize = gridChunks * PX_PER_CHUNK;
    }

    public void rebuildAsync(Map<Long, byte[]> colors) {
        // A request made while a build is running is dropped, not queued, so its colours appear
        // only after a later call.
        if (rebuilding) return;
        // Capture by value so the background task works on a stable snapshot.
        final int gc = gridChunks;
        final int vx = viewOriginX;
        final int vz = viewOriginZ;
        final int ts = texSize;
        // Map.copyOf throws on null keys or values, so that failure surfaces on the caller's
        // thread and not inside the task. The flag is set only after it, so a throw leaves later
        // requests working.
        final Map<Long, byte[]> snapshot = Map.copyOf(colors);
        rebuilding = true;
        CompletableFuture.runAsync(() -> {
            try {
                NativeImage img = new NativeImage(NativeImage.Format.RGBA, ts, ts, false);
                fill(img, gc, vx, vz, snapshot);
                // Only the newest finished image survives; one that tick never took is closed here
                // to free its native memory.
                NativeImage old = pending.getAndSet(img);
                if (old != null) old.close();
            } catch (Exception e) {
                LoconauticsConstants.LOGGER.error("map raster rebuild failed", e);
            } finally {
                // Runs on success and on failure, so a failed build does not block later rebuilds.
                rebuilding = false;
            }
        });
    }

    public void tick() {
        // The atomic swap takes ownership, so the same image can never be consumed twice.
        NativeImage img = pending.getAndSet(null);
        if (img == null) return;
        // The first image becomes the texture's own pixel buffer and so is not closed; later
        // images are copied into that buffer and then closed.
        if (texture == null) {
            texture = new DynamicTexture(img);
            Minecraft.getInstance().getTextureManager().register(TEXTURE_LOC, texture);
        } else {
            NativeImage px = texture.getPixels();
            if (px != null) {
                px.copyFrom(img);
                texture.upload();
            }
            img.close();
        }
        textureValid = true;
    }

    public void free() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEXTURE_LOC);
            texture.close();
            texture = null;
        }
        NativeImage p = pending.getAndSet(null);
        if (p != null) p.close();
        textureValid = false;
    }

    /**
     * Walks the gc × gc grid of chunks starting at the view origin and fills each cell's 16×16
     * block. A chunk missing from the map leaves its whole block transparent.
     */
    private static void fill(NativeImage img, int gc, int vox, int voz, Map<Long, byte[]> colors) {
        for (int rz = 0; rz < gc; rz++) {
            int cz = voz + rz;
            for (int rx = 0; rx < gc; rx++) {
                int cx = vox + rx;
                byte[] cell = colors.get(key(cx, cz));
                int pxBase = rx * PX_PER_CHUNK;
                int pyBase = rz * PX_PER_CHUNK;
                for (int bz = 0; bz < PX_PER_CHUNK; bz++) {
                    for (int bx = 0; bx < PX_PER_CHUNK; bx++) {
                        int abgr;
                        if (cell == null) {
                            abgr = 0; // transparent — no colour data for this chunk
                        } else {
                            // The mask reads the byte as 0..255, so values above 127 don't turn
                            // negative. Packed id 0 stays fully transparent, and the rest are
                            // converted by MapColor.
                            int packed = cell[bz * PX_PER_CHUNK + bx] & 0xff;
                            abgr = packed == 0 ? 0 : MapColor.getColorFromPackedId(packed);
                        }
                        img.setPixelRGBA(pxBase + bx, pyBase + bz, abgr);
                    }
                }
            }
        }
    }

    private static long key(int cx, int cz) {
        // Puts cx in the high 32 bits and cz in the low 32. The mask stops a negative cz from
        // sign-extending over cx: cx=1, cz=-1 gives 0x00000001FFFFFFFF, while without the mask the
        // result would be -1. Keys in the colour map must use the same packing.
        return ((long) cx) << 32 | (cz & 0xFFFFFFFFL);
    }

    public boolean isTextureValid() {
        return textureValid;
    }

    public int pxPerChunk() {
        return PX_PER_CHUNK;
    }

    public int viewOriginX() {
        return viewOriginX;
    }

    public int viewOriginZ() {
        return viewOriginZ;
    }

    public int gridChunks() {
        return gridChunks;
    }
}
