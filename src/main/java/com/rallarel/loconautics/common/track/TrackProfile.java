package com.rallarel.loconautics.common.track;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The per-track behavior a rider reads: traction boost and the pad-float band. One profile per
 * track kind keeps those numbers in one place.
 *
 * <p>``padFloor`` is the pad's top as world-y above the block floor: 5/16 for Regular, 31/32 for
 * Monorail. ``collisionHeight`` is the riding-collider offset; ``settleSink`` (derived) is the
 * difference between the two -- positive for Regular, negative for Monorail.
 */
public record TrackProfile(TrackProfile.Kind kind, double tractionBoost, double padFloor, double collisionHeight) {
    public enum Kind { STANDARD, MONORAIL }

    /**
     * settleSink here is 5/16 - 1/8 = 3/16.
     */
    public static final TrackProfile STANDARD = new TrackProfile(Kind.STANDARD, 1.0d, LoconauticsConstants.RAIL_HEAD_HEIGHT, LoconauticsConstants.TRACK_COLLISION_HEIGHT);
    /**
     * Triple traction. settleSink here is 31/32 - 15/16 = 1/32.
     */
    public static final TrackProfile MONORAIL = new TrackProfile(Kind.MONORAIL, 3.0d, LoconauticsConstants.MONORAIL_PAD_FLOOR, LoconauticsConstants.MONORAIL_COLLISION_HEIGHT);

    /** Profile for the track a node's material came from. Null/unknown degrades to STANDARD. */
    public static TrackProfile of(TrackMaterial material) {
        if (material == null) return STANDARD;
        // Only an exact material id match gives MONORAIL. Every other material, whatever its track
        // type, gets STANDARD.
        if (LoconauticsConstants.RAILWAYS_MONORAIL_MATERIAL.equals(material.id)) return MONORAIL;
        return STANDARD;
    }

    /** Profile for the track a car carries: its bogey's track type in the default style. */
    public static TrackProfile ofBogey(BlockState bogey) {
        // Reads the block's default style, not a placed bogey's own style. Any state that is not a
        // bogey gets STANDARD.
        if (bogey.getBlock() instanceof AbstractBogeyBlock<?> abb) {
            TrackMaterial.TrackType type = abb.getTrackType(abb.getDefaultStyle());
            if (type != null && LoconauticsConstants.RAILWAYS_MONORAIL_MATERIAL.equals(type.id))
                return MONORAIL;
        }
        return STANDARD;
    }

    public boolean isMonorail() { return kind == Kind.MONORAIL; }

    /** Pad-top minus the collider offset. */
    public double settleSink() { return padFloor - collisionHeight; }
}
