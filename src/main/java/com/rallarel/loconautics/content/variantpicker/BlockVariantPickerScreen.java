/*
 * Shows a centered panel with up to three rows of block variants: types of the target block,
 * colors of the current type, and wrapping materials. The selection state lives in a shared
 * BlockVariantPickerData. Each frame rebuilds the layout from the screen size and that data, works
 * out which slot is under the cursor, and draws every slot scaled by its appear and hover
 * animations. Clicks and scrolling change the confirmed type, color or material. Each tick checks
 * the open key: once it is released, the screen sends the confirmed block to the server and
 * closes, so the picker works as press-and-hold.
 */
package com.rallarel.loconautics.content.variantpicker;

import com.rallarel.loconautics.network.packets.variantpicker.BlockVariantApplyPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BlockVariantPickerScreen extends Screen {
    static final int SLOT = 22;
    static final int GAP = 6;
    static final int STRIDE = SLOT + GAP;
    static final int PAD = 14;
    static final int COLS = 6;
    private static final int TINT = 0xD8060606;
    private static final int NAME_DOWN = 16;
    /**
     * Holds the indices 0 to COLOR_COUNT-1 in order, so present colors are listed in plain index
     * order.
     */
    private static final int[] COLOR_ORDER = IntStream.range(0, BlockVariantRegistry.COLOR_COUNT).toArray();
    private final BlockVariantPickerData data;
    /**
     * Holds a flat index shared by type, color and wrapping slots, or -1 when no slot is hovered.
     * updateHover sets it during render, and animate reads it in tick to choose which slot grows.
     */
    private int hoveredFlatSlot = -1;

    public BlockVariantPickerScreen(Block targetBlock, InteractionHand hand, BlockVariantRegistry.Location loc) {
        super(Component.translatable("gui.loconautics.variant_picker"));
        this.data = new BlockVariantPickerData(targetBlock, hand, loc);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Layout

    static final class Layout {
        /**
         * All coordinates are absolute screen pixels, and each slot array holds the [x, y] of a
         * slot's top-left corner.
         */
        int panelX, panelY, panelW, panelH, centerX;
        int headerY;
        int typeRowY;
        int[][] typeSlots;
        int nameY;
        int dividerY;
        int[] presentColors;
        int[][] colorSlots;
        int wrapRowY;
        int[][] wrapSlots;
        int hintY;
    }

    /**
     * Lists the colors the current type has, using data.colorVariants. Position i in the result is
     * the display position of color slot i in the layout.
     */
    private int[] presentColors() {
        List<Integer> out = new ArrayList<>();
        for (int ci : COLOR_ORDER) {
            if (data.colorVariants[ci] != null) out.add(ci);
        }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    /**
     * Computes the layout fresh on every call, so it follows screen resizes and type changes. For
     * example, with 3 types and 8 present colors: typeRowW = 3*28-6 = 78, colorRows = (8+5)/6 = 2,
     * colorRowW = 6*28-6 = 162, colorH = 2*28-6 = 50, and panelW = 162+2*14 = 190.
     */
    Layout layout() {
        Layout l = new Layout();
        int n = data.typeCount();
        int mats = data.materialCount();
        l.presentColors = presentColors();
        int p = l.presentColors.length;
        // Reserves at least one row of color height, so the panel keeps its shape when the type
        // has no colors.
        int colorRows = Math.max(1, (p + COLS - 1) / COLS);

        int typeRowW = n * STRIDE - GAP;
        int colorRowW = Math.min(COLS, Math.max(1, p)) * STRIDE - GAP;
        // The wrapping row, and the gap before it, take up space only when the type has materials.
        int wrapRowW = mats > 0 ? mats * STRIDE - GAP : 0;
        int contentW = Math.max(Math.max(typeRowW, colorRowW), wrapRowW);

        int headerH = 16, gapHeaderType = 6, typeRowH = SLOT;
        int nameH = 30, gapBeforeDivider = 12, dividerToColor = 18;
        int colorH = colorRows * STRIDE - GAP;
        int wrapGap = mats > 0 ? 16 : 0;
        int wrapH = mats > 0 ? SLOT : 0;
        int hintGap = 12, hintH = 12;
        int contentH = headerH + gapHeaderType + typeRowH + nameH + gapBeforeDivider
                + dividerToColor + colorH + wrapGap + wrapH + hintGap + hintH;

        l.panelW = contentW + PAD * 2;
        l.panelH = contentH + PAD * 2;
        l.centerX = this.width / 2;
        l.panelX = l.centerX - l.panelW / 2;
        // Centers the panel on the screen both horizontally and vertically.
        l.panelY = this.height / 2 - l.panelH / 2;

        int y = l.panelY + PAD;
        l.headerY = y; y += headerH + gapHeaderType;
        l.typeRowY = y;
        l.typeSlots = new int[n][2];
        int typeStartX = l.centerX - typeRowW / 2;
        for (int i = 0; i < n; i++) {
            l.typeSlots[i][0] = typeStartX + i * STRIDE;
            l.typeSlots[i][1] = y;
        }
        y += typeRowH;
        l.nameY = y; y += nameH + gapBeforeDivider;
        l.dividerY = y; y += dividerToColor;
        l.colorSlots = new int[p][2];
        for (int i = 0; i < p; i++) {
            // Centers each color row on its own slot count. With 8 colors, row 1 holds 2 slots of
            // width 2*28-6 = 50, so that row starts at centerX-25.
            int row = i / COLS, col = i % COLS;
            int countInRow = Math.min(COLS, p - row * COLS);
            int rowStartX = l.centerX - (countInRow * STRIDE - GAP) / 2;
            l.colorSlots[i][0] = rowStartX + col * STRIDE;
            l.colorSlots[i][1] = y + row * STRIDE;
        }
        y += colorH;

        // Allocates the array even when there are no materials, so the material loops in render
        // and in the input handlers have an array to index.
        l.wrapSlots = new int[mats][2];
        if (mats > 0) {
            y += wrapGap;
            l.wrapRowY = y;
            int wrapStartX = l.centerX - wrapRowW / 2;
            for (int m = 0; m < mats; m++) {
                l.wrapSlots[m][0] = wrapStartX + m * STRIDE;
                l.wrapSlots[m][1] = y;
            }
            y += wrapH;
        }
        y += hintGap;
        l.hintY = y;
        return l;
    }

    // Rendering

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float ignored) {
        // Draws the tint before the pose is scaled, so the tint always covers the whole screen.
        graphics.fill(0, 0, this.width, this.height, TINT);
        float partialTicks = AnimationTickHolder.getPartialTicks();
        Layout l = layout();
        // Hover is computed before anything is drawn, so the name line and the hover animation
        // match the cursor in this same frame.
        updateHover(l, mouseX, mouseY);

        float alpha = data.panelAlpha.getValue(partialTicks);
        float scale = data.panelScale.getValue(partialTicks);

        PoseStack ms = graphics.pose();
        ms.pushPose();
        float cx = l.panelX + l.panelW / 2.0F, cy = l.panelY + l.panelH / 2.0F;
        // Scales the panel about its own center: translate to the center, scale, then translate
        // back.
        ms.translate(cx, cy, 0); ms.scale(scale, scale, 1); ms.translate(-cx, -cy, 0);

        Component current = data.targetBlock.getName();
        graphics.drawString(this.font, current, l.centerX - this.font.width(current) / 2, l.headerY, withAlpha(0xFFFFFF, alpha), true);

        for (int i = 0; i < data.typeCount(); i++) {
            // Shows each type in the confirmed color, falling back to its colorless block. If both
            // are null, drawSlot draws an empty inactive slot.
            Block b = data.availableTypes.get(i).at(data.confirmedColorIndex);
            if (b == null) b = data.availableTypes.get(i).at(BlockVariantRegistry.COLORLESS_INDEX);
            // The confirmed slot is always drawn at scale 1, ignoring its animations.
            float f = (i == data.confirmedTypeIndex) ? 1.0F
                    : data.appearScale[i].getValue(partialTicks) * data.hoverScale[i].getValue(partialTicks);
            drawSlot(graphics, l.typeSlots[i][0], l.typeSlots[i][1], b, f, alpha);
        }
        drawHighlight(graphics, l.typeSlots[data.confirmedTypeIndex][0], l.typeRowY, alpha);

        // Names the hovered block first, and otherwise the confirmed one.
        Block to = data.hoveredBlock();
        if (to == null) to = data.confirmedBlock();
        if (to != null) {
            Component changing = to.getName();
            graphics.drawString(this.font, changing, l.centerX - this.font.width(changing) / 2, l.nameY + NAME_DOWN, withAlpha(0xFFD700, alpha), true);
        }

        graphics.fill(l.panelX + PAD, l.dividerY, l.panelX + l.panelW - PAD, l.dividerY + 1, withAlpha(0x555555, alpha));

        for (int i = 0; i < l.presentColors.length; i++) {
            int ci = l.presentColors[i];
            // The animation arrays are indexed by the flat slot index, not by the display position
            // i.
            int slotIdx = data.colorSlotIndex(ci);
            float f = (ci == data.confirmedColorIndex) ? 1.0F
                    : data.appearScale[slotIdx].getValue(partialTicks) * data.hoverScale[slotIdx].getValue(partialTicks);
            drawSlot(graphics, l.colorSlots[i][0], l.colorSlots[i][1], data.colorVariants[ci], f, alpha);
        }
        // Finds the display position of the confirmed color. The result is -1 when the current
        // type lacks that color, and then no highlight is drawn.
        int hd = displayOfColor(l, data.confirmedColorIndex);
        if (hd >= 0) drawHighlight(graphics, l.colorSlots[hd][0], l.colorSlots[hd][1], alpha);

        for (int m = 0; m < data.materialCount(); m++) {
            Block w = data.wrappedVariant(m);
            int slotIdx = data.wrappingSlotIndex(m);
            float f = (m == data.confirmedMaterialIndex) ? 1.0F
                    : data.appearScale[slotIdx].getValue(partialTicks) * data.hoverScale[slotIdx].getValue(partialTicks);
            drawSlot(graphics, l.wrapSlots[m][0], l.wrapSlots[m][1], w, f, alpha);
        }
        // confirmedMaterialIndex is -1 when no wrapping is chosen, and this range check then skips
        // the highlight.
        if (data.confirmedMaterialIndex >= 0 && data.confirmedMaterialIndex < data.materialCount()) {
            drawHighlight(graphics, l.wrapSlots[data.confirmedMaterialIndex][0], l.wrapSlots[data.confirmedMaterialIndex][1], alpha);
        }

        // The hint embeds the name of the open key the player must release.
        Component hint = Component.translatable("gui.loconautics.variant_picker.hint", ScrollPickerHandler.OPEN_KEY.getTranslatedKeyMessage());
        graphics.drawString(this.font, hint, l.centerX - this.font.width(hint) / 2, l.hintY, withAlpha(0xBBBBBB, alpha), true);

        ms.popPose();
    }

    /** 色数组中 color 的显示槽位（无则 -1）。 */
    private static int displayOfColor(Layout l, int ci) {
        for (int i = 0; i < l.presentColors.length; i++) if (l.presentColors[i] == ci) return i;
        return -1;
    }

    /**
     * Scales the slot about its center, x+11 and y+11, which is half of SLOT. Panel alpha is
     * applied to the slot texture through the shader color. The color is reset to 1 afterwards, so
     * the item icon and later draws are not faded. The icon sits 3 pixels inside the slot.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y, Block block, float factor, float alpha) {
        PoseStack ms = graphics.pose();
        ms.pushPose();
        ms.translate(x + 11.0F, y + 11.0F, 0.0F);
        ms.scale(factor, factor, 1.0F);
        ms.translate(-(x + 11.0F), -(y + 11.0F), 0.0F);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        if (block == null) AllGuiTextures.TOOLBELT_INACTIVE_SLOT.render(graphics, x, y);
        else AllGuiTextures.TOOLBELT_SLOT.render(graphics, x, y);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        if (block != null) graphics.renderItem(new ItemStack(block), x + 3, y + 3);
        ms.popPose();
    }

    private void drawHighlight(GuiGraphics graphics, int x, int y, float alpha) {
        // Draws the highlight texture one pixel up and to the left of the slot, so it frames the
        // slot.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        AllGuiTextures.TOOLBELT_SLOT_HIGHLIGHT.render(graphics, x - 1, y - 1);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private void updateHover(Layout l, int mouseX, int mouseY) {
        // Starts every hovered index at its confirmed value, so the preview falls back to the
        // current choice when the cursor is off the slots.
        data.hoveredTypeIndex = data.confirmedTypeIndex;
        data.hoveredColorIndex = data.confirmedColorIndex;
        data.hoveredMaterialIndex = data.confirmedMaterialIndex;
        int flat = -1;
        for (int i = 0; i < data.typeCount(); i++) if (isOver(l.typeSlots[i][0], l.typeSlots[i][1], mouseX, mouseY)) {
            data.hoveredTypeIndex = i; flat = i; break;
        }
        // A color hit replaces any earlier flat value. The rows do not overlap, so at most one row
        // matches.
        for (int i = 0; i < l.presentColors.length; i++) {
            int ci = l.presentColors[i];
            if (isOver(l.colorSlots[i][0], l.colorSlots[i][1], mouseX, mouseY)) {
                data.hoveredColorIndex = ci; flat = data.colorSlotIndex(ci); break;
            }
        }
        for (int m = 0; m < data.materialCount(); m++) {
            // Wrapping slots with no block for the confirmed color cannot be hovered.
            if (data.wrappedVariant(m) != null && isOver(l.wrapSlots[m][0], l.wrapSlots[m][1], mouseX, mouseY)) {
                data.hoveredMaterialIndex = m; flat = data.wrappingSlotIndex(m); break;
            }
        }
        hoveredFlatSlot = flat;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handles left clicks only, using the same slot rectangles as updateHover. The first slot
        // hit consumes the click.
        if (button == 0) {
            Layout l = layout();
            for (int i = 0; i < data.typeCount(); i++) if (isOver(l.typeSlots[i][0], l.typeSlots[i][1], mouseX, mouseY)) { selectType(i); return true; }
            for (int i = 0; i < l.presentColors.length; i++) {
                int ci = l.presentColors[i];
                if (isOver(l.colorSlots[i][0], l.colorSlots[i][1], mouseX, mouseY)) { selectColor(ci); return true; }
            }
            for (int m = 0; m < data.materialCount(); m++) if (data.wrappedVariant(m) != null && isOver(l.wrapSlots[m][0], l.wrapSlots[m][1], mouseX, mouseY)) { selectMaterial(m); return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int n = data.typeCount();
        // Scrolling up moves to the previous type. The double modulo wraps at both ends: with n=4
        // at index 0 and dir -1, ((−1)%4+4)%4 = 3.
        int dir = scrollY > 0 ? -1 : 1;
        selectType(((data.confirmedTypeIndex + dir) % n + n) % n);
        return true;
    }

    private void selectType(int i) {
        data.confirmedTypeIndex = i; data.hoveredTypeIndex = i;
        // The order of these steps matters. The color list is rebuilt for the new type first, then
        // the confirmed color is moved to one that type supports, and only then is the material
        // clamped against the new data.
        data.rebuildColorVariants(); ensureColorSupported(); data.clampMaterial();
    }

    private void selectColor(int i) {
        data.confirmedColorIndex = i; data.hoveredColorIndex = i; data.clampMaterial();
    }

    private void selectMaterial(int m) {
        // Clicking the selected material again deselects it and sets the index to -1.
        data.confirmedMaterialIndex = (data.confirmedMaterialIndex == m) ? -1 : m;
        data.hoveredMaterialIndex = data.confirmedMaterialIndex;
    }

    private void ensureColorSupported() {
        // If the current type lacks the confirmed color, switches to its lowest-index color. If
        // the type has no colors at all, the choice is left unchanged.
        if (data.colorVariants[data.confirmedColorIndex] != null) return;
        for (int c = 0; c < BlockVariantRegistry.COLOR_COUNT; c++) {
            if (data.colorVariants[c] != null) { data.confirmedColorIndex = c; data.hoveredColorIndex = c; return; }
        }
    }

    @Override
    public void tick() {
        // Once the open key is no longer held, the screen confirms and closes in the same tick.
        if (!altDown()) { confirm(); this.onClose(); return; }
        animate();
        data.openTicks++;
    }

    private boolean altDown() {
        long win = minecraft.getWindow().getWindow();
        return InputConstants.isKeyDown(win, ScrollPickerHandler.OPEN_KEY.getKey().getValue());
    }

    private void confirm() {
        Block chosen = data.confirmedBlock();
        // Sends a packet only for a real change, carrying the hand and the block's registry key.
        if (chosen != null && chosen != data.targetBlock) {
            CatnipServices.NETWORK.sendToServer(new BlockVariantApplyPacket(data.hand, BuiltInRegistries.BLOCK.getKey(chosen)));
        }
    }

    private void animate() {
        // The panel's alpha and scale both chase 1 exponentially at speed 0.6.
        data.panelAlpha.chase(1.0, 0.6, LerpedFloat.Chaser.EXP);
        data.panelScale.chase(1.0, 0.6, LerpedFloat.Chaser.EXP);
        data.panelAlpha.tickChaser(); data.panelScale.tickChaser();
        int n = data.typeCount();
        for (int i = 0; i < n; i++) {
            // Staggers the slot appearance outward from the middle of the type row. With n=5, slot
            // 2 has threshold 0 and slot 0 has 2*0.15 = 0.3, so slot 0 starts growing at openTicks
            // 1.
            double threshold = Math.abs(i - (n - 1) / 2.0) * 0.15;
            tickAppear(data.appearScale[i], threshold);
            tickHover(data.hoverScale[i], i == hoveredFlatSlot);
        }
        for (int i = 0; i < BlockVariantRegistry.COLOR_COUNT; i++) {
            int flat = data.colorSlotIndex(i);
            // Staggers by distance from the point (2.5, 1) on a 6-column grid of all COLOR_COUNT
            // colors, present or not. Color 0 gets hypot(2.5, 1) ≈ 2.69, which gives a threshold
            // of ≈0.40.
            double col = i % COLS, row = i / COLS;
            double dist = Math.hypot(col - (COLS - 1) / 2.0, row - 1.0);
            tickAppear(data.appearScale[flat], dist * 0.15);
            tickHover(data.hoverScale[flat], flat == hoveredFlatSlot);
        }
        for (int m = 0; m < data.materialCount(); m++) {
            int flat = data.wrappingSlotIndex(m);
            tickAppear(data.appearScale[flat], m * 0.1);
            tickHover(data.hoverScale[flat], flat == hoveredFlatSlot);
        }
    }

    private void tickAppear(LerpedFloat slot, double threshold) {
        // The chase starts only once openTicks reaches the threshold. tickChaser runs every tick
        // either way.
        if (data.openTicks >= threshold) slot.chase(1.0, 0.6, LerpedFloat.Chaser.EXP);
        slot.tickChaser();
    }

    private void tickHover(LerpedFloat slot, boolean hovered) {
        // A hovered slot grows to 1.1 and eases back to 1 when the cursor leaves.
        slot.chase(hovered ? 1.1 : 1.0, 0.6, LerpedFloat.Chaser.EXP);
        slot.tickChaser();
    }

    private boolean isOver(int x, int y, double mx, double my) {
        // The rectangle is half-open and SLOT pixels square.
        return mx >= x && mx < x + SLOT && my >= y && my < y + SLOT;
    }

    private static int withAlpha(int rgb, float a) {
        // Clamps alpha to 0–255 and places it in the top byte. For example, a=0.5 gives
        // round(127.5) = 128, which is 0x80.
        int na = Math.max(0, Math.min(255, Math.round(a * 255.0F)));
        return (na << 24) | (rgb & 0xFFFFFF);
    }
}
