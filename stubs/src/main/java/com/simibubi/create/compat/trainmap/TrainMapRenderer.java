// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapRenderer.
package com.simibubi.create.compat.trainmap;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.infrastructure.config.CClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

/** The track layer of the train map: pixels (ABGR) by map position. */
public class TrainMapRenderer {
    public static final TrainMapRenderer INSTANCE = new TrainMapRenderer();

    /**
     * This stays RED in this stub; Create reads it from the client config and redraws when it
     * changes.
     */
    public CClient.TrainMapTheme trackingTheme = CClient.TrainMapTheme.RED;
    private final Map<Long, Integer> pixels = new HashMap<>();

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public void setPixel(int x, int z, int color) {
        pixels.put(key(x, z), color);
    }

    public boolean isEmpty(int x, int z) {
        return !pixels.containsKey(key(x, z));
    }

    public int alphaAt(int x, int z) {
        Integer color = pixels.get(key(x, z));
        return color == null ? 0 : (color >>> 24) & 0xFF;
    }

    /** Clears the track layer for a redraw. */
    public void startDrawing() {
        pixels.clear();
    }

    /** Uploading the drawn pixels as the map image needs a client; they stay as drawn. */
    public void finishDrawing() {
    }

    /** Drawing needs a client; the trains are looked up over the dropped track image. */
    public void render(GuiGraphics graphics, boolean linearFiltering, Rect2i bounds) {
        TrainMapManager.drawTrains(graphics, TrainMapSync.SENT);
    }
}
