package com.rallarel.loconautics.trainphysics.drive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A drive source a train draws force from. */
public interface TrainDriveSource {
    /** The position of the source block. */
    BlockPos getBlockPos();

    /** The state of the source block. */
    BlockState getBlockState();

    /** The bogey this source drives, or null if none. */
    @Nullable BlockPos driverBogeyPos();

    /** Local direction toward the front of the train. */
    Direction frontLocal();

    /** The source's own speed. */
    double rawRpm();

    /** The speed the drive actually uses. */
    double effectiveRpm();

    /** Whether the source is connected to what it needs to run. */
    boolean isPlumbed();

    /** Game time the source was placed. */
    long getPlacedTime();

    /** Fraction of the source's power available, full power by default. */
    default double powerFraction() {
        // Sources without a power limit keep this default of 1.0, full power.
        return 1.0;
    }

    /** The mass the source is driving. */
    double trainMass();

    /** The driver's steering input. */
    int getSteerInput();

    /** The current gear. */
    int gear();

    /** The ratio at the current gear. */
    double gearRatio();

    /** The largest gear ratio. */
    double maxGearRatio();

    /**
     * Gearing load at the given velocity, given whether the drive is engaged and slipping.
     */
    AxleGearing.Load gearingLoad(double velocity, boolean engaged, boolean slipping);

    double directImpact(double kVelocity, boolean slipping);

    /**
     * Gives the source the load of the whole consist: mass, engagement, bogey count, extra rolling
     * and aero drag, brake scale, gear count and gearing.
     */
    void setConsistLoad(double trainMass, boolean engaged, int bogeyCount,
                       double extraRolling, double extraAero, double brakeScale,
                       int gearCount, AxleGearing.Gearing gearing);

    /** Sets the slope the train is on. */
    void setSlopeAngle(double slopeAngle);

    void resetGearing();
}
