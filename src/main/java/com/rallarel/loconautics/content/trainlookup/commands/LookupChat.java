/*
 * Supplies the fixed-width grey divider and the readable dimension label that the lookup commands
 * put into their location lines and history entries.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Small formatting helpers shared by the lookup commands. Nothing here touches server state.
 */
public final class LookupChat {

    private LookupChat() {}

    /** A thin rule drawn under each result block. */
    public static Component divider() {
        // Always 34 copies of the box-drawing horizontal line, so every result block has the same
        // width.
        return Component.literal("\u2500".repeat(34)).withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Short, readable dimension name for a train's parent level. The three vanilla keys
     * get their familiar names; anything else falls back to the key's path with its
     * first letter capitalised and underscores shown as spaces.
     */
    public static String dimensionName(ResourceKey<Level> dimension) {
        if (Level.OVERWORLD.equals(dimension)) return "Overworld";
        if (Level.NETHER.equals(dimension)) return "Nether";
        if (Level.END.equals(dimension)) return "The End";

        String path = dimension.location().getPath();
        // For example, a path of deep_mines becomes "Deep mines"; only the first letter is
        // capitalised.
        return Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
    }
}
