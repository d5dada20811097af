package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.mixin.client.gui.SlotYAccessor;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Makes room in Create's schedule editor by drawing its texture taller, without changing the texture itself,
 * and moves the player inventory slots down to match.
 */
@OnlyIn(Dist.CLIENT)
public final class ScheduleEditorArt {

    /** How far the lower half drops. */
    public static final int EXTRA = 20;

    private static final int EDITOR_HEIGHT = 89;
    /**
     * Texture rows 0 to 65 form the header.
     */
    private static final int SPLIT = 66;                       // end of the header, start of the repeated row
    /**
     * The 2-pixel row starting at SPLIT is the one copied to fill the gap.
     */
    private static final int STRIPE = 2;                       // height of the repeated row

    /** Whether each menu is in the tall form, so the slots are moved once per change and not once per
     *  frame. Weak, so a closed editor leaves nothing behind. */
    private static final Map<ScheduleMenu, Boolean> TALL = new WeakHashMap<>();

    private ScheduleEditorArt() {}

    /** Draws the editor background stretched by {@link #EXTRA} pixels. */
    public static void renderEditor(GuiGraphics graphics, int leftPos, int topPos) {
        ResourceLocation texture = AllGuiTextures.SCHEDULE_EDITOR.getLocation();
        // The header, then the same row repeated to fill the extra height, then the rest of the texture.
        graphics.blit(texture, leftPos, topPos, 0, 0, 256, SPLIT);
        // EXTRA / STRIPE = 10 copies of the 2-pixel row fill the 20 extra pixels.
        for (int y = 0; y < EXTRA / STRIPE; y++) {
            graphics.blit(texture, leftPos, topPos + SPLIT + y * STRIPE, 0, SPLIT, 256, STRIPE);
        }
        // The remaining 23 rows (89 − 66), starting again at row SPLIT, are drawn 20 pixels lower.
        // The editor ends up 109 pixels tall.
        graphics.blit(texture, leftPos, topPos + SPLIT + EXTRA, 0, SPLIT,
                256, EDITOR_HEIGHT - SPLIT);
    }

    /** Moves the player inventory slots down by {@link #EXTRA} when the menu becomes tall, and back up
     *  when it stops being tall. */
    public static void setTall(ScheduleMenu menu, boolean tall) {
        // Slot moves are relative, so a repeated call must not move them again. A menu not yet
        // seen counts as short, so setTall(false) on it does nothing.
        if (TALL.getOrDefault(menu, false) == tall) return;
        TALL.put(menu, tall);
        int dy = tall ? EXTRA : -EXTRA;
        for (Slot slot : menu.slots) {
            // Only player inventory slots move; the menu's own slots stay where they are.
            if (slot.container instanceof Inventory) ((SlotYAccessor) slot).loconautics$setY(slot.y + dy);
        }
    }
}
