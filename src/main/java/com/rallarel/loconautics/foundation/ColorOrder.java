package com.rallarel.loconautics.foundation;

import java.util.List;

import net.minecraft.world.item.DyeColor;

/**
 * Canonical block-color vocabulary.
 *
 * <p>Vanilla dyes give the main order; material families append their own colors after
 * them. A color index means the same thing everywhere this order is used.
 */
public final class ColorOrder
{
    /** The vanilla dye colors, in canonical order. */
    public static final List<DyeColor> ORDER = List.of(
            DyeColor.WHITE,
            DyeColor.LIGHT_GRAY,
            DyeColor.GRAY,
            DyeColor.BLACK,
            DyeColor.BROWN,
            DyeColor.RED,
            DyeColor.ORANGE,
            DyeColor.YELLOW,
            DyeColor.LIME,
            DyeColor.GREEN,
            DyeColor.CYAN,
            DyeColor.LIGHT_BLUE,
            DyeColor.BLUE,
            DyeColor.PURPLE,
            DyeColor.MAGENTA,
            DyeColor.PINK
    );

    /** Material colors that extend the dyes, by name. */
    public static final List<String> EXTRA = List.of(
            "industrial",
            "andesite",
            "brass",
            "copper",
            "zinc"
    );

    /** Index of the first {@linkplain #EXTRA extra} color. */
    public static final int EXTRA_START = 16;

    /** Total number of slots, dyes plus every extra. */
    public static final int COUNT = EXTRA_START + EXTRA.size();

    private ColorOrder()
    {
    }

    /** The canonical index of a dye, or {@code -1} if it is not listed. */
    public static int indexOf(DyeColor color)
    {
        // List.indexOf gives -1 for a dye not in ORDER and 0..15 for the listed ones, for example
        // WHITE is 0 and PINK is 15.
        return ORDER.indexOf(color);
    }

    /** The canonical index of a {@linkplain #EXTRA material}, or {@code -1} when unknown. */
    public static int extraIndex(String material)
    {
        int at = EXTRA.indexOf(material);
        // EXTRA_START equals the number of dyes, so extras follow the dyes directly. For example,
        // "brass" is at position 2 in EXTRA and gets index 18, and COUNT is 21.
        return at < 0 ? -1 : EXTRA_START + at;
    }

    /** The dye at a canonical index; the index must lie in the dye range. */
    public static DyeColor at(int index)
    {
        // Extra indices 16 and above, and negative ones, throw IndexOutOfBoundsException, since
        // ORDER holds only the dyes.
        return ORDER.get(index);
    }
}
