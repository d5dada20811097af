package com.rallarel.loconautics.compat.railways;

import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.rallarel.loconautics.mixin.compat.railways.BogeyMenuHandlerServerAccessor;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.data.Pair;

/**
 * Reads the player's bogey pick and finds its Create Railways counterpart.
 * {@code CRBogeyStyles} is reached reflectively, so a missing or changed
 * Railways leaves the choice untouched.
 */
public final class RailwaysBogeyChoice {
    /**
     * {@code Optional<BogeyStyle> getMapped(BogeyStyle, TrackType, boolean)}: the
     * equivalent style for another track type.
     */
    private static final Method GET_MAPPED = lookup();

    private RailwaysBogeyChoice() {}

    private static Method lookup() {
        try {
            // Resolved once when this class initialises. Any failure, a missing class or a changed
            // signature, leaves null, and fitTo then returns every choice unchanged.
            return Class.forName("com.railwayteam.railways.registry.CRBogeyStyles")
                    .getMethod("getMapped", BogeyStyle.class, TrackMaterial.TrackType.class, boolean.class);
        } catch (Throwable absentOrShifted) {
            return null;
        }
    }

    /**
     * What should be built for the given track type, given what the player asked
     * for. The size is kept if the mapped style supports it, otherwise the style's
     * first valid size is used.
     */
    public static BogeyChoice fitTo(BogeyChoice choice, TrackMaterial.TrackType trackType) {
        // Without the mapping method, the player's pick is built as is.
        if (GET_MAPPED == null) {
            return choice;
        }

        final Optional<BogeyStyle> mapped;
        try {
            @SuppressWarnings("unchecked")
            Optional<BogeyStyle> result = (Optional<BogeyStyle>)
                    GET_MAPPED.invoke(null, choice.style(), trackType, true);
            mapped = result;
        } catch (Throwable ignored) {
            return choice;
        }

        // With no mapping or the same style, the size is kept as picked and not checked against
        // the style here.
        if (mapped.isEmpty() || mapped.get() == choice.style()) {
            return choice;
        }

        BogeyStyle style = mapped.get();
        // Needs the mapped style to list at least one valid size; iterator().next() throws on an
        // empty set. The fallback is whichever size that set yields first.
        BogeySizes.BogeySize size = style.validSizes().contains(choice.size())
                ? choice.size()
                : style.validSizes().iterator().next();
        return new BogeyChoice(style, size);
    }

    /** The player's current pick, read off Railways' server-side menu handler. */
    public static BogeyChoice selected(UUID player) {
        // Expects a non-null pair with a non-null style for this player; both are dereferenced
        // directly.
        Pair<BogeyStyle, BogeySizes.BogeySize> picked =
                BogeyMenuHandlerServerAccessor.loconautics$getStyle(player);

        BogeyStyle style = picked.getFirst();
        BogeySizes.BogeySize size = picked.getSecond();

        // Fall back to the style's first valid size if the pick has none that fits.
        if (size == null || !style.validSizes().contains(size)) {
            // Same fallback rule as fitTo: a null or unsupported size becomes the style's first
            // valid size.
            size = style.validSizes().iterator().next();
        }
        return new BogeyChoice(style, size);
    }
}
