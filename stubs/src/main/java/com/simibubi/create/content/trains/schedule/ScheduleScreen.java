// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleScreen.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.ModularGuiLine;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.Pair;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * The schedule editor screen: the schedule's entries as cards in a scrolled list; a click on a card
 * opens its instruction in the editor below it, and a click under the last card adds an entry. The
 * editor's rows show the instruction's data and write it back when editing stops; closing the screen
 * sends the schedule to the held item.
 */
public class ScheduleScreen extends AbstractSimiContainerScreen<ScheduleMenu> {
    private static final int CARD_WIDTH = 200;

    private final LerpedFloat scroll = LerpedFloat.linear().startWithValue(0);
    private Schedule schedule;
    private ScheduleInstruction editingDestination;
    private ScheduleWaitCondition editingCondition;
    private DestinationSuggestions destinationSuggestions;
    private final ModularGuiLine editorSubWidgets = new ModularGuiLine();
    private SelectionScrollInput instructionChooser;
    private IconButton confirmButton;

    public ScheduleScreen(ScheduleMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        schedule = Schedule.fromTag(inv.player.registryAccess(),
                menu.contentHolder.getOrDefault(AllDataComponents.TRAIN_SCHEDULE, new CompoundTag()));
    }

    @Override
    protected void init() {
        setWindowSize(AllGuiTextures.SCHEDULE.getWidth(), AllGuiTextures.SCHEDULE.getHeight() + AllGuiTextures.PLAYER_INVENTORY.getHeight());
        super.init();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return action(null, mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Finds the card under the pointer; a click (click of 0 or more) on it opens its instruction in
     * the editor, one on the 20 px strip under the last card adds an entry (its instruction the first
     * registered one) and opens it. Hovering (click -1) only finds it. While the editor is open, the
     * cards take no clicks. Returns whether a card or the strip was hit by a click.
     */
    public boolean action(@Nullable GuiGraphics graphics, double mouseX, double mouseY, int click) {
        if (editingDestination != null || editingCondition != null)
            return false;
        int x = (int) mouseX - leftPos - 25;
        int y = (int) (mouseY - topPos - 25 + scroll.getValue(0));
        if (x < 0 || x > CARD_WIDTH || y < 0)
            return false;
        int top = 0;
        for (ScheduleEntry entry : schedule.entries) {
            int rows = entry.conditions.stream().mapToInt(List::size).max().orElse(0);
            int height = 22 + (entry.instruction.supportsConditions() ? 24 + rows * 18 : 4);
            if (y >= top && y < top + height) {
                if (click < 0)
                    return false;
                startEditing(entry);
                return true;
            }
            top += height + 10;
        }
        if (y < top || y >= top + 20 || click < 0)
            return false;
        ScheduleEntry entry = new ScheduleEntry();
        entry.instruction = Schedule.INSTRUCTION_TYPES.getFirst().getSecond().get();
        schedule.entries.add(entry);
        startEditing(entry);
        return true;
    }

    /**
     * Opens the entry's instruction in the editor: its rows, a chooser of the registered instruction
     * types under them (a choice gives the entry a new instruction of that type) and a confirm button.
     */
    protected void startEditing(ScheduleEntry entry) {
        // Nothing in this stub ever sets editingCondition, so only instructions can be edited;
        // Create's editor also edits and adds each entry's wait conditions.
        editingCondition = null;
        editingDestination = entry.instruction;
        List<ResourceLocation> types = Schedule.INSTRUCTION_TYPES.stream().map(Pair::getFirst).toList();
        instructionChooser = new SelectionScrollInput(leftPos + 56, topPos + 152, 143, 16);
        instructionChooser.forOptions(types.stream()
            .map(id -> Component.translatable(id.getNamespace() + ".schedule.instruction." + id.getPath())).toList());
        instructionChooser.setState(types.indexOf(entry.instruction.getId()));
        instructionChooser.calling(i -> {
            entry.instruction = editingDestination = Schedule.INSTRUCTION_TYPES.get(i).getSecond().get();
            updateEditorSubwidgets(editingDestination);
        });
        confirmButton = new IconButton(leftPos + 212, topPos + 151, AllIcons.I_CONFIRM).withCallback(this::stopEditing);
        addRenderableWidget(instructionChooser);
        addRenderableWidget(confirmButton);
        updateEditorSubwidgets(entry.instruction);
    }

    /** Builds the editor rows of the input being edited, in place of the last input's, and puts them on the screen. */
    protected void updateEditorSubwidgets(IScheduleInput field) {
        destinationSuggestions = null;
        editorSubWidgets.forEach(this::removeWidget);
        editorSubWidgets.clear();
        field.initConfigurationWidgets(new ModularGuiLineBuilder(font, editorSubWidgets, leftPos + 77, topPos + 92));
        editorSubWidgets.loadValues(field.getData());
        editorSubWidgets.forEach(this::addRenderableWidget);
    }

    /** The rows' values go into the edited instruction's data, and the editor closes. */
    protected void stopEditing() {
        editorSubWidgets.saveValues(editingDestination.getData());
        editorSubWidgets.forEach(this::removeWidget);
        editorSubWidgets.clear();
        removeWidget(instructionChooser);
        removeWidget(confirmButton);
        editingDestination = null;
        editingCondition = null;
        destinationSuggestions = null;
    }

    /** Closing keeps an open edit and sends the edited schedule to the held item. */
    @Override
    public void removed() {
        if (editingDestination != null)
            stopEditing();
        super.removed();
        CatnipServices.NETWORK.sendToServer(new ScheduleEditPacket(schedule));
    }

    /** The names of the stations on the railway, for the destination suggestions. */
    protected List<IntAttached<String>> getViableStations(IScheduleInput field) {
        List<IntAttached<String>> stations = new ArrayList<>();
        for (TrackGraph graph : Create.RAILWAYS.sided(null).trackNetworks.values())
            for (GlobalStation station : graph.getPoints(EdgePointType.STATION))
                if (stations.stream().noneMatch(s -> s.getSecond().equals(station.name)))
                    stations.add(new IntAttached<>(stations.size(), station.name) {
                    });
        return stations;
    }

    protected void onDestinationEdited(String text) {
        if (destinationSuggestions != null)
            destinationSuggestions.updateCommandInfo();
    }

    protected void renderActionTooltip(GuiGraphics graphics, List<Component> tooltip, int mouseX, int mouseY) {
        graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }

    /**
     * The schedule panel, the editor panel and the boxes behind its widgets (from the top of the editor's line)
     * while editing, then the player's inventory and its title.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        AllGuiTextures.SCHEDULE.render(graphics, leftPos, topPos);
        if (editingDestination != null || editingCondition != null) {
            AllGuiTextures.SCHEDULE_EDITOR.render(graphics, leftPos, topPos + 84);
            graphics.pose().pushPose();
            graphics.pose().translate(0, topPos + 88, 0);
            editorSubWidgets.renderWidgetBG(leftPos, graphics);
            graphics.pose().popPose();
        }
        int invX = leftPos + 38;
        int invY = topPos + AllGuiTextures.SCHEDULE.getHeight();
        AllGuiTextures.PLAYER_INVENTORY.render(graphics, invX, invY);
        graphics.drawString(font, Component.translatable("container.inventory"), invX + 8, invY + 6, 0x505050, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderForeground(graphics, mouseX, mouseY, partialTick);
    }

    /** What lies over the panels: the card under the pointer is looked up for its hover. */
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // This stub only looks up the hovered card here and draws nothing over the panels, unlike
        // Create's screen, which draws the schedule's entry cards and their tooltips.
        action(graphics, mouseX, mouseY, -1);
    }
}
