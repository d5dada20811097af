package com.rallarel.loconautics.common.track;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Track-material fit for the bogey at a position.
 *
 * <p>Derived straight from the bogey block: a universal-track car gets ANY; anyone else gets a
 * predicate over its pathfinding types, always accepting a null material, a material without a
 * track type and a Universal track type.
 */
public final class BogeyTrackFit {
    public static final Predicate<TrackMaterial> ANY = m -> true;

    private BogeyTrackFit() {}

    public static Predicate<TrackMaterial> forBogey(Level level, BlockPos bogeyPos) {
        BlockState state = level.getBlockState(bogeyPos);
        if (!(state.getBlock() instanceof AbstractBogeyBlock<?> abb))
            return ANY; // not a bogey here; nothing to constrain
        // The placed block entity's style wins. The block's default style is used only when no
        // bogey block entity sits at the position.
        BogeyStyle style = level.getBlockEntity(bogeyPos) instanceof AbstractBogeyBlockEntity bb
            ? bb.getStyle()
            : abb.getDefaultStyle();
        // Checks the car's own track type. A null type is not universal, so it falls through to
        // the pathfinding-set check below.
        if (isUniversal(abb.getTrackType(style)))
            return ANY; // a universal-track car fits any track
        Set<TrackMaterial.TrackType> valid = abb.getValidPathfindingTypes(style);
        // The valid set is read once here, so the returned predicate never consults the level
        // again.
        return m -> m == null
            || m.trackType == null
            || isUniversal(m.trackType)
            || valid.contains(m.trackType);
    }

    private static boolean isUniversal(TrackMaterial.TrackType type) {
        return type != null && LoconauticsConstants.RAILWAYS_UNIVERSAL_TRACK.equals(type.id);
    }
}
