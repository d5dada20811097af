package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Shared NBT reading and writing for the appearance fields of panel parts. */
public final class PanelPartNbt {
    private PanelPartNbt() {}

    /** The bound position, or null when the part binds nothing. */
    @Nullable
    public static BlockPos readLink(CompoundTag tag) {
        // An absent key means no link. The position is stored packed as a long.
        return tag.contains("Link") ? BlockPos.of(tag.getLong("Link")) : null;
    }

    /** The body variant, clamped to the valid range. */
    public static int readBody(CompoundTag tag, int fallback) {
        // The range 0..3 matches PanelPartType.BODY_VARIANTS of 4. A saved 7 reads back as 3.
        return Mth.clamp(tag.contains("Body") ? tag.getInt("Body") : fallback, 0, 3);
    }

    /** A color index under the caller's key, clamped to the palette. */
    public static int readColor(CompoundTag tag, String key, int fallback) {
        // The range 0..34 matches PanelPartType.PALETTE_COLORS of 35.
        return Mth.clamp(tag.contains(key) ? tag.getInt(key) : fallback, 0, 34);
    }

    /**
     * The style index is clamped by the set. The fallback is clamped too.
     */
    public static int readStyle(CompoundTag tag, PanelStyleSet set, int fallback) {
        return set.clamp(tag.contains("Style") ? tag.getInt("Style") : fallback);
    }

    /**
     * The options value is clamped by the set. The fallback is clamped too.
     */
    public static int readOptions(CompoundTag tag, PanelStyleSet set, int fallback) {
        return set.clampOptions(tag.contains("Options") ? tag.getInt("Options") : fallback);
    }

    /** Writes the link (when set), body, color, style and options. */
    public static void writeAppearance(CompoundTag tag, @Nullable BlockPos link,
                                       int body, String colorKey, int color, int style, int options) {
        // With no link, no key is written, so readLink returns null.
        if (link != null) tag.putLong("Link", link.asLong());
        tag.putInt("Body", body);
        tag.putInt(colorKey, color);
        tag.putInt("Style", style);
        tag.putInt("Options", options);
    }
}
