/*
 * Edits a five-row instruction sequence for a turntable bearing and sends the edited list to the
 * server when the screen closes. `instructions` and `inputs` run in parallel, and row i's type,
 * value and modifier inputs write straight into instruction i. Changing a row's type resets that
 * row's value and updates its inputs. It then does one of three things: appends an END row, drops
 * the rows after it, or collapses the whole list to one SCHEDULE row. renderWindow redraws every
 * label from `instructions` each frame, so the labels follow edits with no extra bookkeeping.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.createmod.catnip.gui.element.GuiGameElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TurntableBearingScreen extends AbstractSimiScreen {

    private static final int ROW_HEIGHT = 22;

    /**
     * Drawn at five times scale beside the window in renderWindow.
     */
    private final ItemStack renderedItem = new ItemStack(LoconauticsRegistries.TURNTABLE_BEARING_ITEM.get());
    private final AllGuiTextures background = AllGuiTextures.SEQUENCER;

    private final TurntableBearingBlockEntity blockEntity;
    /**
     * A new list, so adding or removing rows here leaves the block entity's own list untouched
     * until the packet is handled.
     */
    private final List<TurntableInstruction> instructions;
    /**
     * One inner list per slot, holding type, value and modifier in that order. Slots at or beyond
     * instructions.size() stay empty.
     */
    private final List<List<ScrollInput>> inputs = new ArrayList<>();

    public TurntableBearingScreen(TurntableBearingBlockEntity blockEntity) {
        super(Component.translatable("loconautics.gui.turntable_bearing.title"));
        this.blockEntity = blockEntity;
        this.instructions = new ArrayList<>(blockEntity.getInstructions());
    }

    @Override
    protected void init() {
        // Size and offset must be set before super.init(), because guiLeft and guiTop are read
        // right after it.
        setWindowSize(background.getWidth(), background.getHeight());
        setWindowOffset(-20, 0);
        super.init();

        int x = guiLeft;
        int y = guiTop;

        // init runs again when the window is resized, so the five per-row lists are rebuilt from
        // scratch instead of growing.
        inputs.clear();
        for (int row = 0; row < 5; row++) {
            inputs.add(new ArrayList<>(3));
        }

        // Assumes at most five instructions, since inputs holds only five rows and inputs.get
        // would throw past that.
        for (int row = 0; row < instructions.size(); row++) {
            initInputsOfRow(row, x, y);
        }

        IconButton confirmButton = new IconButton(x + background.getWidth() - 33, y + background.getHeight() - 24, AllIcons.I_CONFIRM);
        // The button only closes the screen. The packet goes out from removed().
        confirmButton.withCallback(this::onClose);
        addRenderableWidget(confirmButton);
    }

    /**
     * Builds one row's three inputs. Any widgets the row already had are removed first, so a
     * rebuilt row such as row 0 after collapseToSchedule never stacks duplicates.
     */
    private void initInputsOfRow(int row, int backgroundX, int backgroundY) {
        int x = backgroundX + 30;
        int y = backgroundY + 20;

        List<ScrollInput> rowInputs = inputs.get(row);
        rowInputs.forEach(this::removeWidget);
        rowInputs.clear();

        TurntableInstruction instruction = instructions.get(row);

        int index = row;
        // Rows are ROW_HEIGHT apart; for example, row 2 sits at y + 44.
        ScrollInput type = new SelectionScrollInput(x, y + ROW_HEIGHT * row, 50, 18)
                .forOptions(TurntableInstructionType.getOptions())
                .calling(state -> instructionUpdated(index, state))
                .setState(instruction.type.ordinal())
                .titled(Component.translatable("loconautics.gui.turntable_bearing.instruction"));

        // Range, title and step for this input depend on the type, so updateParamsOfRow sets them,
        // not this builder.
        ScrollInput value = new ScrollInput(x + 58, y + ROW_HEIGHT * row, 28, 18)
                .calling(state -> instruction.value = state);

        ScrollInput modifier = new SelectionScrollInput(x + 88, y + ROW_HEIGHT * row, 28, 18)
                .forOptions(TurntableSpeedModifier.getOptions())
                .calling(state -> instruction.modifier = TurntableSpeedModifier.values()[state])
                .titled(Component.translatable("loconautics.gui.turntable_bearing.speed"));

        rowInputs.add(type);
        rowInputs.add(value);
        rowInputs.add(modifier);

        rowInputs.forEach(widget -> {
            ScrollInput input = addRenderableWidget(widget);
        });

        updateParamsOfRow(row);
    }

    /**
     * Shows or hides the value and modifier inputs for the row's current type. A hidden input
     * keeps its old state.
     */
    private void updateParamsOfRow(int row) {
        TurntableInstruction instruction = instructions.get(row);
        List<ScrollInput> rowInputs = inputs.get(row);
        TurntableInstructionType def = instruction.type;

        ScrollInput value = rowInputs.get(1);
        value.active = value.visible = def.hasValueParameter;
        if (def.hasValueParameter) {
            // The +1 lets maxValue itself be selected, since the upper bound is exclusive.
            // onChanged runs the callback, so instruction.value takes the clamped state.
            value.withRange(1, def.maxValue + 1)
                    .titled(Component.translatable(def.parameterKey))
                    .withShiftStep(def.shiftStep)
                    .setState(instruction.value)
                    .onChanged();
        }

        if (def == TurntableInstructionType.DELAY) {
            // DELAY steps by 1 below 20 (20 with shift) and by 20 above (100 with shift). Going
            // backward, the value is decremented before the test, so 20 steps back to 19 while 40
            // steps back to 20.
            value.withStepFunction(context -> {
                int v = context.currentValue;
                if (!context.forward) {
                    v--;
                }
                if (v < 20) {
                    return context.shift ? 20 : 1;
                }
                return context.shift ? 100 : 20;
            });
        } else {
            // Restores the default step, so a row switched away from DELAY loses the custom steps.
            value.withStepFunction(value.standardStep());
        }

        ScrollInput modifier = rowInputs.get(2);
        modifier.active = modifier.visible = def.hasSpeedParameter;
        if (def.hasSpeedParameter) {
            modifier.setState(instruction.modifier.ordinal());
        }
    }

    /**
     * Drops every row after the first, walking from the end so the removal indices stay valid. It
     * then turns row 0 into SCHEDULE and rebuilds its inputs.
     */
    private void collapseToSchedule() {
        for (int i = instructions.size() - 1; i > 0; i--) {
            instructions.remove(i);
            List<ScrollInput> rowInputs = inputs.get(i);
            rowInputs.forEach(this::removeWidget);
            rowInputs.clear();
        }
        instructions.get(0).type = TurntableInstructionType.SCHEDULE;
        initInputsOfRow(0, guiLeft, guiTop);
    }

    /**
     * Called by a row's type selector with the chosen ordinal. The row's value is reset to the new
     * type's default before the inputs are updated.
     */
    private void instructionUpdated(int index, int state) {
        TurntableInstructionType newValue = TurntableInstructionType.values()[state];
        TurntableInstruction instruction = instructions.get(index);
        instruction.type = newValue;
        instruction.value = newValue.defaultValue;
        updateParamsOfRow(index);

        // SCHEDULE replaces the whole sequence, even when it is picked on a later row.
        if (newValue == TurntableInstructionType.SCHEDULE) {
            collapseToSchedule();
            return;
        }

        // END ends the sequence, so every row after index is removed along with its widgets.
        if (newValue == TurntableInstructionType.END) {
            for (int i = instructions.size() - 1; i > index; i--) {
                instructions.remove(i);
                List<ScrollInput> rowInputs = inputs.get(i);
                rowInputs.forEach(this::removeWidget);
                rowInputs.clear();
            }
            return;
        }

        // When the last row takes any other type, a new END row follows it, up to five rows. For
        // example, with two rows, changing row 1 adds row 2; changing row 4 adds nothing.
        if (index + 1 < 5 && index + 1 == instructions.size()) {
            instructions.add(new TurntableInstruction(TurntableInstructionType.END));
            initInputsOfRow(index + 1, guiLeft, guiTop);
        }
    }

    // ---- Rendering ----

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft;
        int y = guiTop;

        background.render(graphics, x, y);

        // All five slots are drawn; slots with no instruction get the empty texture.
        for (int row = 0; row < 5; row++) {
            int yOffset = AllGuiTextures.SEQUENCER_EMPTY.getHeight() * row;

            if (row >= instructions.size()) {
                AllGuiTextures.SEQUENCER_EMPTY.render(graphics, x, y + 16 + yOffset);
                continue;
            }

            TurntableInstruction instruction = instructions.get(row);
            TurntableInstructionType def = instruction.type;
            def.background.render(graphics, x, y + 16 + yOffset);
            label(graphics, 36, yOffset - 1, Component.translatable(def.translationKey));

            if (def.hasValueParameter) {
                String text = def.formatValue(instruction.value);
                // Centres the value text on x 102 (90 + 12) by subtracting half its width.
                label(graphics, 90 + (12 - font.width(text) / 2), yOffset - 1, Component.literal(text));
            }

            if (def.hasSpeedParameter) {
                label(graphics, 127, yOffset - 1, instruction.modifier.label);
            }
        }

        graphics.drawString(font, title, x + (background.getWidth() - 8) / 2 - font.width(title) / 2, y + 4, 0x592424, false);
        GuiGameElement.of(renderedItem)
                .at(x + background.getWidth() + 6, y + background.getHeight() - 56, 100)
                .scale(5)
                .render(graphics);
    }

    private void label(GuiGraphics graphics, int x, int y, Component text) {
        graphics.drawString(font, text, guiLeft + x, guiTop + 26 + y, 0xFFFFEE);
    }

    // ---- Close ----

    @Override
    public void removed() {
        // Runs whenever the screen is closed or replaced, by the confirm button or otherwise, so
        // every exit sends the list.
        PacketDistributor.sendToServer(new TurntableConfigurePacket(blockEntity.getBlockPos(), instructions));
    }
}
