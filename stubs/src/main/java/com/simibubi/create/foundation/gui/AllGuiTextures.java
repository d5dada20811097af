// Stand-in for Create: com.simibubi.create.foundation.gui.AllGuiTextures.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.TextureSheetSegment;
import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Regions of Create's GUI sheets: the sheet, the top-left corner and the size of each. */
public enum AllGuiTextures implements ScreenElement, TextureSheetSegment {
    PLAYER_INVENTORY("player_inventory", 0, 0, 176, 108),
    SCHEDULE("schedule", 0, 0, 256, 226),
    SCHEDULE_CARD_DARK("schedule", 5, 233, 1, 1),
    SCHEDULE_CARD_MEDIUM("schedule", 6, 233, 1, 1),
    SCHEDULE_CARD_LIGHT("schedule", 7, 233, 1, 1),
    SCHEDULE_CARD_MOVE_UP("schedule", 51, 229, 12, 12),
    SCHEDULE_CARD_MOVE_DOWN("schedule", 65, 229, 12, 12),
    SCHEDULE_CARD_REMOVE("schedule", 51, 243, 12, 12),
    SCHEDULE_CARD_DUPLICATE("schedule", 65, 243, 12, 12),
    SCHEDULE_CONDITION_NEW("schedule", 79, 229, 12, 9),
    SCHEDULE_CONDITION_APPEND("schedule", 92, 229, 10, 9),
    SCHEDULE_CONDITION_ITEM("schedule", 103, 229, 18, 18),
    SCHEDULE_CONDITION_LEFT("schedule", 122, 229, 5, 16),
    SCHEDULE_CONDITION_LEFT_CLEAN("schedule", 147, 229, 5, 16),
    SCHEDULE_CONDITION_MIDDLE("schedule", 128, 229, 1, 16),
    SCHEDULE_CONDITION_RIGHT("schedule", 131, 229, 5, 16),
    SCHEDULE_STRIP_DARK("schedule", 0, 229, 5, 1),
    SCHEDULE_STRIP_LIGHT("schedule", 0, 233, 5, 1),
    SCHEDULE_STRIP_WAIT("schedule", 1, 239, 11, 16),
    SCHEDULE_STRIP_TRAVEL("schedule", 12, 239, 11, 16),
    SCHEDULE_STRIP_DOTTED("schedule", 23, 239, 11, 16),
    SCHEDULE_STRIP_ACTION("schedule", 34, 239, 11, 16),
    SCHEDULE_EDITOR("schedule_2", 0, 0, 256, 89),
    SCHEDULE_EDITOR_INACTIVE_SLOT("schedule_2", 0, 91, 18, 18),
    SCHEDULE_POINTER("schedule", 185, 239, 21, 16),
    SEQUENCER("sequencer", 0, 0, 173, 159),
    SEQUENCER_INSTRUCTION("sequencer", 0, 14, 162, 22),
    SEQUENCER_DELAY("sequencer", 0, 58, 162, 22),
    SEQUENCER_END("sequencer", 0, 80, 162, 22),
    SEQUENCER_EMPTY("sequencer", 0, 102, 162, 22),
    SEQUENCER_AWAIT("sequencer", 0, 204, 162, 22),
    STATION("assemble", 0, 0, 200, 123),
    STATION_ASSEMBLING("assemble_2", 0, 0, 200, 178),
    STATION_TEXTBOX_TOP("assemble", 1, 123, 12, 1),
    STATION_TEXTBOX_MIDDLE("assemble", 1, 125, 12, 1),
    STATION_TEXTBOX_BOTTOM("assemble", 1, 127, 12, 1),
    STATION_TEXTBOX_SPEECH("assemble", 14, 123, 8, 6),
    STATION_EDIT_NAME("assemble", 23, 123, 6, 6),
    STATION_EDIT_TRAIN_NAME("assemble", 35, 123, 6, 6),
    I_NEW_TRAIN("assemble", 0, 132, 18, 18),
    I_ASSEMBLE_TRAIN("assemble", 18, 132, 18, 18),
    TOOLBELT_SLOT("toolbelt", 0, 0, 22, 22),
    TOOLBELT_SLOT_HIGHLIGHT("toolbelt", 0, 27, 26, 26),
    TOOLBELT_INACTIVE_SLOT("toolbelt", 0, 54, 18, 18),
    TRAINMAP_SPRITES("trainmap_sprite_sheet", 0, 0, 512, 256);

    public final ResourceLocation location;
    private final int startX;
    private final int startY;
    private final int width;
    private final int height;

    AllGuiTextures(String sheet, int startX, int startY, int width, int height) {
        this.location = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/" + sheet + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Rendering uses the location passed to blit; there is no texture state to bind. */
    public void bind() {
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
        graphics.blit(location, x, y, startX, startY, width, height);
    }
}
