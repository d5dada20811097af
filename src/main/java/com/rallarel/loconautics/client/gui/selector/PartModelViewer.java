/*
 * Draws a block model inside a rectangular GUI viewport and lets the mouse orbit, pan and zoom it.
 * Subclasses supply the geometry through draw and, optionally, drawGlass. The orbit, pan and zoom
 * values are static, so every viewer shares one camera that keeps its values from one instance to
 * the next. render stores the viewport bounds that the mouse hit tests use, so clicks and scrolls
 * only land once render has run. renderIcon draws a fixed default view with no interaction.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.foundation.ui.PoseScissor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PartModelViewer {

    /**
     * The model is shifted by minus this pivot after rotating, so it turns about this point of
     * model space rather than about its origin.
     */
    protected static final float PIVOT_X = 0.25f;
    protected static final float PIVOT_Y = 0.0625f;
    protected static final float PIVOT_Z = 0.25f;

    protected static final float DEFAULT_YAW = 136.66673f;
    protected static final float DEFAULT_PITCH = 43.666695f;
    protected static final float DEFAULT_SCALE = 3.0759742f;

    protected static final float DEFAULT_PAN_X = 0f;
    protected static final float DEFAULT_PAN_Y = 2f;

    /**
     * Each zoom level multiplies the scale by 1.1, and levels are clamped to plus or minus 16. The
     * scale therefore runs from about DEFAULT_SCALE / 4.6 to DEFAULT_SCALE × 4.6, since 1.1^16 ≈
     * 4.59.
     */
    private static final float ZOOM_STEP = 1.1f;
    private static final int ZOOM_LIMIT = 16;

    /**
     * Shared by all instances and only reset through resetView.
     */
    private static float modelYaw = DEFAULT_YAW;
    private static float modelPitch = DEFAULT_PITCH;
    private static float modelPanX = DEFAULT_PAN_X;
    private static float modelPanY = DEFAULT_PAN_Y;
    private static int zoomLevel = 0;

    protected BlockState state;

    /**
     * 0 means no drag, 1 means rotating (left button) and 2 means panning (any other button).
     * mouseClicked sets it and mouseReleased clears it.
     */
    private int modelDrag;
    /**
     * The last viewport passed to render. The width and height stay 0 until then, so inside
     * rejects every point.
     */
    private int vx;
    private int vy;
    private int vw;
    private int vh;

    public void setState(BlockState state) {
        this.state = state;
    }

    protected abstract void draw(PoseStack pose, MultiBufferSource buffers);

    protected void drawGlass(PoseStack pose, MultiBufferSource buffers) {
    }

    /**
     * iconDrop shifts the icon down by this fraction of the box size, and iconScale multiplies the
     * icon's size.
     */
    protected float iconDrop() {
        return 0f;
    }

    protected float iconScale() {
        return 1f;
    }

    /**
     * The bounds are stored before the early return so hit tests track the viewport even when
     * nothing is drawn.
     */
    public void render(GuiGraphics g, int x, int y, int w, int h) {
        vx = x;
        vy = y;
        vw = w;
        vh = h;
        if (state == null || w <= 0 || h <= 0)
            return;

        Minecraft mc = Minecraft.getInstance();
        // Turns off blur and mipmapping on the block atlas so textures stay sharp when magnified.
        mc.getTextureManager().getTexture(InventoryMenu.BLOCK_ATLAS).setFilter(false, false);
        // Half the shorter side times the zoom scale. For example, a 200×120 viewport at zoom 0
        // gives 120 × 0.5 × 3.076 ≈ 184.6.
        float size = Math.min(w, h) * 0.5f * scale();
        PoseScissor.enable(g, x, y, x + w, y + h);

        PoseStack pose = g.pose();
        pose.pushPose();
        // Centres the model on the viewport plus the pan offset. The y scale is negated because
        // GUI y grows downward while model y grows upward.
        pose.translate(x + w / 2.0f + modelPanX, y + h / 2.0f + modelPanY, 250.0f);
        pose.scale(size, -size, size);
        pose.mulPose(Axis.XP.rotationDegrees(modelPitch));
        pose.mulPose(Axis.YP.rotationDegrees(modelYaw));
        pose.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        draw(pose, buf);
        drawGlass(pose, buf);
        // Flushes the batched geometry while the scissor is still on, so the drawing is clipped to
        // the viewport.
        buf.endBatch();
        pose.popPose();
        g.disableScissor();
    }

    /**
     * Centred on cx,cy using the default angles and scale rather than the shared camera, with no
     * glass pass and no scissor.
     */
    public void renderIcon(GuiGraphics g, int cx, int cy, int box) {
        if (state == null || box <= 0)
            return;
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().getTexture(InventoryMenu.BLOCK_ATLAS).setFilter(false, false);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy + box * iconDrop(), 250);
        float size = box * 0.5f * DEFAULT_SCALE * iconScale();
        pose.scale(size, -size, size);
        pose.mulPose(Axis.XP.rotationDegrees(DEFAULT_PITCH));
        pose.mulPose(Axis.YP.rotationDegrees(DEFAULT_YAW));
        pose.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        draw(pose, buf);
        buf.endBatch();
        pose.popPose();
    }

    public void resetView() {
        modelYaw = DEFAULT_YAW;
        modelPitch = DEFAULT_PITCH;
        modelPanX = DEFAULT_PAN_X;
        modelPanY = DEFAULT_PAN_Y;
        zoomLevel = 0;
    }

    private static float scale() {
        return DEFAULT_SCALE * (float) Math.pow(ZOOM_STEP, zoomLevel);
    }

    public int zoom() {
        return zoomLevel;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!inside(mx, my))
            return false;
        // The left button rotates and any other button pans.
        modelDrag = button == 0 ? 1 : 2;
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (modelDrag == 1) {
            modelYaw += (float) dx;
            // Pitch is clamped to ±90 so the model cannot flip over, while yaw is left unbounded.
            modelPitch = Mth.clamp((float) (modelPitch + dy), -90f, 90f);
            return true;
        }
        if (modelDrag == 2) {
            modelPanX += (float) dx;
            modelPanY += (float) dy;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        // Reports whether a drag was active, so the screen consumes the release only in that case.
        boolean was = modelDrag != 0;
        modelDrag = 0;
        return was;
    }

    public boolean mouseScrolled(double mx, double my, double sy) {
        if (!inside(mx, my) || sy == 0)
            return false;
        // Each scroll event moves exactly one level, whatever its size; scrolling up zooms in.
        zoomLevel = Mth.clamp(zoomLevel + (sy > 0 ? 1 : -1), -ZOOM_LIMIT, ZOOM_LIMIT);
        return true;
    }

    private boolean inside(double mx, double my) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= vx && mx < vx + vw && my >= vy && my < vy + vh;
    }
}
