package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.mixin.client.gui.ModularGuiLineBuilderAccessor;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.box.PackageStyles;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;

import net.createmod.catnip.gui.element.GuiGameElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * ❖ Client half of the editor's POST rows ❖
 *
 * <p>Adds a station row and an address row, both {@value #ROW_WIDTH} wide, the
 * second one a separate line builder placed one row lower. Also draws the
 * row icons and the address row's tooltip.
 */
@OnlyIn(Dist.CLIENT)
public final class PostRowWidgets {

    /** Width of both text rows. */
    private static final int ROW_WIDTH = 121;

    /** Most {@code *} wildcards a row accepts. */
    private static final int MAX_WILDCARDS = 3;

    /** Horizontal offset of the address row's hover area within the screen. */
    private static final int ICON_COLUMN = 53;

    /** Vertical offset of the first row's hover area within the screen. */
    private static final int ROW_TOP = 87;

    /** Height of one row's hover area. */
    private static final int ROW_BOX_HEIGHT = 18;

    /** Width of one row's hover area. */
    private static final int ROW_BOX_WIDTH = 120;

    /**
     * The station row's freshly created EditBox, handed from
     * {@link #addRows(ModularGuiLineBuilder, boolean)} to {@link #takeStationBox()},
     * which clears it.
     */
    @Nullable
    private static EditBox stationBox;

    private PostRowWidgets() {}

    /**
     * Appends the station row to the given builder and the address row to a
     * second builder placed one row below it.
     */
    public static void addRows(ModularGuiLineBuilder builder, boolean deliver) {
        // The configurator stores the new EditBox for takeStationBox. Only the latest addRows
        // call's box is held.
        builder.addTextInput(0, ROW_WIDTH, (box, area) -> {
            limitWildcards(box);
            area.withTooltip(PostRows.stationTooltip(deliver));
            stationBox = box;
        }, PostRows.STATION_KEY);
        // The accessor exposes the builder's font, target and position, so the second builder
        // shares x and sits one row lower: y + 18 + 2 = y + 20.
        ModularGuiLineBuilderAccessor access = (ModularGuiLineBuilderAccessor) builder;
        // This builder is not kept. Its text input lands in the same target as the first row's.
        new ModularGuiLineBuilder(access.loconautics$getFont(), access.loconautics$getTarget(),
                access.loconautics$getX(), access.loconautics$getY() + ROW_BOX_HEIGHT + 2)
            .addTextInput(0, ROW_WIDTH, (box, area) -> {
                limitWildcards(box);
                area.withTooltip(PostRows.addressTooltip(deliver));
            }, PostRows.NAME_KEY);
    }

    /** The station row's box, returned once to the caller. */
    @Nullable
    public static EditBox takeStationBox() {
        // The box is handed out once and then cleared, so a second call returns null until addRows
        // runs again.
        EditBox box = stationBox;
        stationBox = null;
        return box;
    }

    /**
     * Draws a postbox icon for the station row and a default package over an
     * inactive slot for the address row.
     *
     * @return whether the icons were drawn (false above y 60)
     */
    public static boolean renderEditorIcons(GuiGraphics graphics, int x, int y) {
        // Nothing is drawn when y is below 60, and the caller is told via false.
        if (y < 60)
            return false;
        GuiGameElement.of(AllBlocks.PACKAGE_POSTBOXES.get(DyeColor.WHITE).asStack())
            .at(x, y)
            .render(graphics);
        // The slot texture sits one pixel left of and above the package icon, which is placed one
        // row lower at y + 20.
        AllGuiTextures.SCHEDULE_EDITOR_INACTIVE_SLOT.render(graphics, x - 1, y + ROW_BOX_HEIGHT + 2 - 1);
        ItemStack pack = PackageStyles.getDefaultBox();
        GuiGameElement.of(pack)
            .at(x, y + ROW_BOX_HEIGHT + 2)
            .render(graphics);
        return true;
    }

    /**
     * The address row's tooltip when the mouse is over that row, else null.
     */
    @Nullable
    public static List<Component> secondRowTooltip(boolean deliver, int leftPos, int topPos, int mouseX, int mouseY) {
        // Example: leftPos 100 and topPos 50 give a hover box of x 153 to 272 and y 157 to 174,
        // with the right and bottom edges exclusive.
        int left = leftPos + ICON_COLUMN;
        int top = topPos + ROW_TOP + ROW_BOX_HEIGHT + 2;
        boolean hovering = mouseX >= left && mouseX < left + ROW_BOX_WIDTH
            && mouseY >= top && mouseY < top + ROW_BOX_HEIGHT;
        return hovering ? PostRows.addressTooltip(deliver) : null;
    }

    /**
     * Caps a row at {@value #MAX_WILDCARDS} {@code *}s; over-limit edits are
     * refused at the widget.
     */
    private static void limitWildcards(EditBox box) {
        // Any edit whose result holds more than three '*' is refused, whether typed or pasted.
        box.setFilter(text -> StringUtils.countMatches(text, '*') <= MAX_WILDCARDS);
    }
}
