/*
 * Draws a BindFrequencyMenu from a geometry fixed at construction: texture and background size,
 * inventory position, slot columns and button column. init sizes and centres the window and adds a
 * confirm button that only closes the screen. renderBg then draws the background, centred title,
 * right-aligned row labels, a plus between each pair and the player inventory. The ghost slots
 * themselves come from the menu, so the inventory and slot positions given here must match the
 * menu's layout.
 */
package com.rallarel.loconautics.content.frequency;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of a {@link BindFrequencyMenu}: the background texture, one label per row left of its
 * ghost pair, the player inventory below, and a confirm button that closes the screen (the
 * server-side menu saves the pairs when it is closed).
 */
public class BindFrequencyScreen<T, M extends BindFrequencyMenu<T>> extends AbstractSimiContainerScreen<M> {

    /** The two-row background used by the bearing axle and the transmission. */
    private static final ResourceLocation TWO_ROWS =
            ResourceLocation.fromNamespaceAndPath("loconautics", "textures/gui/frequency/frequency_bind_2.png");

    private static final int LABEL_COLOR = 0xFF505050;
    /** Gap between a label's right end and the first slot of its row. */
    private static final int LABEL_GAP = 6;

    /**
     * Read by init to size and centre the window and place the button, and by renderBg to place
     * everything drawn.
     */
    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;
    private final int backgroundWidth;
    private final int backgroundHeight;
    private final int inventoryX;
    private final int inventoryY;
    private final int firstSlotX;
    private final int secondSlotX;
    private final int buttonX;

    /** The default two-row layout of {@link BindFrequencyMenu#addSlots}. */
    public BindFrequencyScreen(M menu, Inventory inv, Component title) {
        // With backgroundHeight(2) = 22 + 2 * 26 + 27 = 101, the default draws a 214 × 101
        // background from a 214 × 101 file, with the inventory at (19, 106) and the button column
        // at x 179.
        this(menu, inv, title, TWO_ROWS,
                214, BindFrequencyMenu.backgroundHeight(2),
                214, BindFrequencyMenu.backgroundHeight(2),
                BindFrequencyMenu.INVENTORY_X, BindFrequencyMenu.backgroundHeight(2) + 5,
                BindFrequencyMenu.FIRST_SLOT_X, BindFrequencyMenu.SECOND_SLOT_X,
                179);
    }

    /**
     * @param textureWidth  size of the texture file
     * @param textureHeight size of the texture file
     * @param width         size of the drawn background
     * @param height        size of the drawn background
     * @param inventoryX    where the player inventory is drawn, relative to the background
     * @param inventoryY    where the player inventory is drawn, relative to the background
     * @param firstSlotX    x of each row's first ghost slot, where the labels end
     * @param secondSlotX   x of each row's second ghost slot
     * @param buttonX       x of the button column on the right; the confirm button sits at its foot
     */
    public BindFrequencyScreen(M menu, Inventory inv, Component title, ResourceLocation texture,
            int textureWidth, int textureHeight, int width, int height,
            int inventoryX, int inventoryY, int firstSlotX, int secondSlotX, int buttonX) {
        super(menu, inv, title);
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.backgroundWidth = width;
        this.backgroundHeight = height;
        this.inventoryX = inventoryX;
        this.inventoryY = inventoryY;
        this.firstSlotX = firstSlotX;
        this.secondSlotX = secondSlotX;
        this.buttonX = buttonX;
    }

    @Override
    protected void init() {
        // The window spans the background and the player inventory below it; setWindowSize must
        // run before super.init centres leftPos and topPos on it.
        setWindowSize(backgroundWidth, inventoryY + 108);
        super.init();
        // Reset on every init, including after a resize, so the ghost slots respond even if
        // something switched them off.
        menu.slotsActive = true;

        // The button sits 24 above the background's bottom edge; with the default 101-high
        // background that is topPos + 77.
        IconButton confirm = new IconButton(leftPos + buttonX, topPos + backgroundHeight - 24, AllIcons.I_CONFIRM);
        // Closing is all the button does: the server menu's removed writes the pairs back, so
        // leaving with Escape saves the same way.
        confirm.withCallback(this::onClose);
        addRenderableWidget(confirm);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Copies the top-left backgroundWidth × backgroundHeight region; the texture size passed
        // in keeps UVs scaled to the whole file.
        graphics.blit(texture, leftPos, topPos, 0, 0, backgroundWidth, backgroundHeight, textureWidth, textureHeight);
        // The title is centred across the background: a 60-wide title on 214 starts at leftPos +
        // 77.
        graphics.drawString(font, title, leftPos + (backgroundWidth - font.width(title)) / 2, topPos + 4, LABEL_COLOR, false);
        for (int row = 0; row < menu.rowLabels.length; row++) {
            Component label = menu.rowLabels[row];
            // Each label sits 5 below its row's top: y 27 and 53 for two rows.
            int y = topPos + BindFrequencyMenu.ROW_Y + row * BindFrequencyMenu.ROW_STEP + 5;
            // Labels are right-aligned to end LABEL_GAP before the first slot: a 30-wide label
            // starts at 119 − 6 − 30 = 83. The plus centres in the gap after the first 18-wide
            // slot: (119 + 18 + 157) / 2 − 2 = 145.
            graphics.drawString(font, label, leftPos + firstSlotX - LABEL_GAP - font.width(label), y, LABEL_COLOR, false);
            // A plus between the two slots: both items together make the frequency.
            graphics.drawString(font, "+", leftPos + (firstSlotX + 18 + secondSlotX) / 2 - 2, y, LABEL_COLOR, false);
        }
        // Drawn at the configured inventory offset; the menu's player slots sit 8 right and 18
        // below this point.
        renderPlayerInventory(graphics, leftPos + inventoryX, topPos + inventoryY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title and row labels are drawn with the background.
    }
}
