package com.rallarel.loconautics.common.turntable;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Exposed contract of a turntable.
 */
public interface Turntable {
    /** UUID of the plate sub-level this turntable turns. */
    UUID plateSubLevelId();

    /** World-space axis the plate turns about. */
    Vec3 turntableAxisWorld();

    /** World-space normal of the turntable axis. */
    Vec3 turntableAxisNormal();

    /** Whether the turntable is redstone powered. */
    boolean turntablePowered();

    /** Whether a train schedule currently drives this turntable. */
    boolean turntableScheduleDriven();

    /** Binds the turntable to spin the given moving head into alignment with the given target. */
    void turntableAlignTo(TrackNodeLocation movingHead, TrackNodeLocation target);

    /** Drops any active head-node alignment state. */
    void turntableClearAlignment();

    /** Current alignment target, or null when idle. */
    @Nullable
    TrackNodeLocation turntableAlignTarget();

    /** Whether the active alignment has locked onto its target. */
    boolean turntableAligned();

    /** Whether the plate should be treated as settled. */
    boolean turntableSettled();
}
