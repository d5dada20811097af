/*
 * Draws goggle tooltip rows as coloured runs of "|" characters, each row exactly total characters
 * wide. The constructor fixes the bar width and the lowest and highest of the given levels, all
 * clamped to that width. row places one level between those bounds, and powerRow shows a used/max
 * fraction.
 */
package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.foundation.LoconauticsLang;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Qualitative boiler bars for the goggle tooltip.
 */
public final class BoilerGoggleBars {

    private final int low;
    private final int high;
    private final int total;

    public BoilerGoggleBars(int total, int... levels) {
        int lowest = Integer.MAX_VALUE;
        int highest = 0;
        for (int level : levels) {
            lowest = Math.min(lowest, level);
            highest = Math.max(highest, level);
        }
        this.total = Math.max(1, total);
        // With no levels given, lowest stays at Integer.MAX_VALUE, so low falls to 0 and high to
        // 0.
        this.low = Math.min(this.total, lowest == Integer.MAX_VALUE ? 0 : lowest);
        this.high = Math.min(this.total, highest);
    }

    public MutableComponent row(String key, int level) {
        return label(key).append(bar(Math.min(total, level)));
    }

    public MutableComponent powerRow(String key, float used, float max) {
        int filled = max <= 0.0F ? 0 : Math.round(total * Math.min(1.0F, used / max));
        // For total 10, used 0.3 and max 100, round(0.03) is 0, so this bumps it to one bar to
        // show that any power is in use.
        if (used > 0.0F && filled == 0) filled = 1;
        return label(key)
                .append(bars(filled, ChatFormatting.AQUA))
                .append(bars(total - filled, ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent label(String key) {
        return LoconauticsLang.translate("gui.goggles.boiler_bar_" + key).style(ChatFormatting.GRAY).component()
                .append(LoconauticsLang.translate("gui.goggles.boiler_bar_" + key + "_dots").style(ChatFormatting.DARK_GRAY).component());
    }

    /**
     * For total 10, low 3, high 7 and level 5, this gives 2 dark green, 1 green marking low, 2
     * dark green, 2 dark red and 3 dark gray.
     */
    private MutableComponent bar(int level) {
        return Component.empty()
                .append(bars(Math.max(0, low - 1), ChatFormatting.DARK_GREEN))
                .append(bars(low > 0 ? 1 : 0, ChatFormatting.GREEN))
                .append(bars(Math.max(0, level - low), ChatFormatting.DARK_GREEN))
                .append(bars(Math.max(0, high - level), ChatFormatting.DARK_RED))
                .append(bars(Math.max(0, total - Math.max(high, level)), ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent bars(int count, ChatFormatting format) {
        // String.repeat throws on a negative count, so counts are floored at zero.
        return Component.literal("|".repeat(Math.max(0, count))).withStyle(format);
    }
}
