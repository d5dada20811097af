/*
 * Adds four train-schedule instructions to Create, one per Kind, each carrying a single integer
 * "Value" that the player sets with a scroll input. register puts one factory per kind into
 * Schedule.INSTRUCTION_TYPES under an id built from the kind's path, and getId returns that same
 * id. The constructor seeds "Value" with the kind's start value, and the summary line, title,
 * tooltip and scroll input all read and write that key. Translation keys are derived from the
 * path. When the schedule reaches one of these entries, start only moves the runtime on to the
 * next entry; it plans no route.
 */
package com.rallarel.loconautics.compat.create;

import com.google.common.collect.ImmutableList;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;
import java.util.function.Supplier;

import net.createmod.catnip.data.Pair;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class ManeuverEditorInstruction extends ScheduleInstruction {
    private final Kind kind;

    /**
     * Per-kind settings: path feeds the id and the language keys, start seeds "Value", min and max
     * bound the scroll input, step and shiftStep are its increments without and with shift, and
     * suffix is the unit label. For example, COUPLE starts at 32 and scrolls from 4 to 129 in
     * steps of 4, or 16 with shift, shown with "m".
     */
    public enum Kind {
        /**
         * FIRE is the only kind whose range and start reach 0; the other three have a minimum of
         * at least 1.
         */
        FIRE("fire", true, 0, 0, 16, 1, 3, ""),
        DECOUPLE("decouple", true, 1, 1, 65, 1, 1, ""),
        MANEUVER("maneuver", true, 10, 1, 76, 1, 5, "%"),
        COUPLE("couple", true, 32, 4, 129, 4, 16, "m");

        private final String path;
        private final boolean hasValue;
        private final int start;
        private final int min;
        private final int max;
        private final int step;
        private final int shiftStep;
        private final String suffix;

        Kind(String path, boolean hasValue, int start, int min, int max, int step, int shiftStep, String suffix) {
            this.path = path;
            this.hasValue = hasValue;
            this.start = start;
            this.min = min;
            this.max = max;
            this.step = step;
            this.shiftStep = shiftStep;
            this.suffix = suffix;
        }
    }

    /**
     * Custom model data set on the knuckle item so the COUPLE icon renders differently from the
     * plain DECOUPLE knuckle.
     */
    private static final int OPEN_KNUCKLE_MODEL = 1;

    public ManeuverEditorInstruction(Kind kind) {
        this.kind = kind;
        // All four kinds set hasValue to true, so every instance gets a "Value" entry seeded from
        // its kind's start.
        if (kind.hasValue)
            data.putInt("Value", kind.start);
    }

    public static void register() {
        // Each lambda captures its own kind, so the factory registered for an id always builds an
        // instruction of that kind.
        for (Kind kind : Kind.values())
            Schedule.INSTRUCTION_TYPES.add(Pair.of(LoconauticsConstants.id(kind.path),
                (Supplier<ScheduleInstruction>) () -> new ManeuverEditorInstruction(kind)));
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(icon(), line());
    }

    @Override
    public ResourceLocation getId() {
        return LoconauticsConstants.id(kind.path);
    }

    @Override
    public ItemStack getSecondLineIcon() {
        return icon();
    }

    @Override
    public boolean supportsConditions() {
        // No wait conditions can be attached to these entries.
        return false;
    }

    @Override
    public List<Component> getTitleAs(String type) {
        // The type argument is ignored: the title is always the summary line, coloured gold.
        return ImmutableList.of(line().copy().withStyle(ChatFormatting.GOLD));
    }

    private Component line() {
        if (!kind.hasValue)
            return LoconauticsLang.translate("schedule.instruction." + kind.path + ".summary").component();

        // Reads the number seeded by the constructor or later changed through the scroll input
        // bound to "Value".
        int value = intData("Value");
        // Picks the singular key for a value of exactly 1. For example, DECOUPLE with 1 uses
        // "schedule.instruction.decouple.summary.one", and with 3 it uses
        // "schedule.instruction.decouple.summary".
        String key = "schedule.instruction." + kind.path + (value == 1 ? ".summary.one" : ".summary");

        return LoconauticsLang.translate(key,
            Component.literal(String.valueOf(value)).withStyle(ChatFormatting.WHITE)).component();
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
        if (!kind.hasValue)
            return;

        // The box is 31 wide without a suffix and 50 wide with one, leaving room for the unit:
        // FIRE and DECOUPLE get 31, MANEUVER and COUPLE get 50. The trailing "Value" ties the
        // input to the same data key that line() reads.
        builder.addScrollInput(0, kind.suffix.isEmpty() ? 31 : 50, (si, l) -> {
            // Holding shift swaps to the larger increment, for example 1 versus 5 for MANEUVER.
            si.withRange(kind.min, kind.max)
                .withStepFunction(c -> c.shift ? kind.shiftStep : kind.step)
                .titled(LoconauticsLang.translate("schedule.instruction." + kind.path + "_edit_box").component());

            if (!kind.suffix.isEmpty())
                l.withSuffix(kind.suffix);
        }, "Value");
    }

    @Override
    public List<Component> getSecondLineTooltip(int slot) {
        if (!kind.hasValue)
            return ImmutableList.of();

        // Two lines: the edit-box title, then a grey line from the "_edit_box_1" key.
        return ImmutableList.of(
            LoconauticsLang.translate("schedule.instruction." + kind.path + "_edit_box").component(),
            LoconauticsLang.translate("schedule.instruction." + kind.path + "_edit_box_1").component()
                .withStyle(ChatFormatting.GRAY));
    }

    @Nullable
    @Override
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        // Puts the runtime in PRE_TRANSIT and advances currentEntry. It returns null, so no path
        // is discovered for this entry.
        runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }

    private ItemStack icon() {
        // The switch covers every Kind. DECOUPLE and COUPLE share the knuckle item, and COUPLE
        // also receives OPEN_KNUCKLE_MODEL.
        return switch (kind) {
            case FIRE -> new ItemStack(BoilerBlocks.FIREBOX_ITEM.get());
            case DECOUPLE -> new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get());
            case MANEUVER -> AllBlocks.TRAIN_CONTROLS.asStack();
            case COUPLE -> Util.make(new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get()),
                i -> i.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(OPEN_KNUCKLE_MODEL)));
        };
    }
}
