// Stand-in for Railways: com.railwayteam.railways.registry.CRBogeyStyles, which finds a bogey style's counterpart for another track type.
package com.railwayteam.railways.registry;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import com.simibubi.create.content.trains.track.TrackMaterial;
import java.util.Optional;

public final class CRBogeyStyles {
    private CRBogeyStyles() {
    }

    /**
     * The style to build on the given track type in place of {@code style}: the style itself when
     * one of its sizes runs on that track type (and {@code keepFitting}), otherwise none, since no
     * style here has a counterpart for another gauge.
     */
    public static Optional<BogeyStyle> getMapped(BogeyStyle style, TrackMaterial.TrackType trackType, boolean keepFitting) {
        for (BogeySizes.BogeySize size : style.validSizes()) {
            AbstractBogeyBlock<?> block = style.getBlockForSize(size);
            if (keepFitting && block != null && block.getTrackType(style) == trackType) {
                return Optional.of(style);
            }
        }
        return Optional.empty();
    }
}
