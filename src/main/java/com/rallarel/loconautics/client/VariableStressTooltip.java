package com.rallarel.loconautics.client;

import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.item.TooltipModifier;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleSupplier;

import net.createmod.catnip.lang.Lang;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * 变载条款之示. Create 章法: 空行 + 标头 (Impact/Provided, 灰) + 金值 + 暗补, 置于原行末.
 */
public final class VariableStressTooltip implements TooltipModifier {

    private final boolean capacity;
    private final String valueKey;
    private final Object[] valueArgs;
    private final String noteKey;

    /**
     * @param capacity 标以"提供"(容量方) 非"影响"(载方)
     */
    public VariableStressTooltip(boolean capacity, String valueKey, String noteKey, Object... valueArgs) {
        this.capacity = capacity;
        this.valueKey = valueKey;
        this.noteKey = noteKey;
        this.valueArgs = valueArgs;
    }

    /**
     * Registers the tooltips of the blocks whose stress LoconauticsStress gives Create: the
     * transmission and the turntable bearing cost stress, the small engines provide it. Each shows
     * the value registered there, read when the tooltip shows, so a changed config shows at once.
     */
    public static void register() {
        register(LoconauticsRegistries.TRANSMISSION.get(), false, "transmission");
        register(LoconauticsRegistries.TURNTABLE_BEARING.get(), false, "turntable_bearing");
        SmallEngineBlocks.ENGINES.values().forEach(engine -> register(engine.get(), true, "small_combustion_engine"));
    }

    private static void register(Block block, boolean capacity, String name) {
        DoubleSupplier stress = (capacity ? BlockStressValues.CAPACITIES : BlockStressValues.IMPACTS).get(block);
        TooltipModifier.REGISTRY.register(block.asItem(),
                new VariableStressTooltip(capacity, "tooltip.stress." + name, "tooltip.stress." + name + ".note", stress));
    }

    /**
     * Appends after the existing lines: a blank line, a grey header, the gold value, then the
     * dark-grey note.
     */
    @Override
    public void modify(ItemTooltipEvent context) {
        List<Component> tooltip = context.getToolTip();
        tooltip.add(CommonComponents.EMPTY);
        // The header keys live in Create's own language namespace, not this mod's.
        Lang.builder("create")
                .translate(capacity ? "tooltip.capacityProvided" : "tooltip.stressImpact")
                .style(ChatFormatting.GRAY)
                .addTo(tooltip);
        // Only the value takes arguments; the note is translated without any.
        // A stress value given as a supplier is read now.
        Object[] args = Arrays.stream(valueArgs)
                .map(arg -> arg instanceof DoubleSupplier stress ? LoconauticsLang.number(stress.getAsDouble()).component() : arg)
                .toArray();
        LoconauticsLang.translate(valueKey, args).style(ChatFormatting.GOLD).addTo(tooltip);
        LoconauticsLang.translate(noteKey).style(ChatFormatting.DARK_GRAY).addTo(tooltip);
    }
}
