package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.Direction;

/**
 * Entry point for callers that steer a train directly.
 */
public final class TrainSteeringAccessor {
    private TrainSteeringAccessor() {}

    /**
     * Steers the train: negative dir turns counter-clockwise, positive clockwise, zero clears the steering.
     */
    public static void steer(SableTrain train, int dir) {
        if (train.car() == null) {
            return;
        }
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        TrainDriveSource axle = sub == null ? null : TrainPropulsion.driveSourceIn(sub);
        // Without a sub-level or facing, target yields null, so the steering is cleared.
        Direction target = TrainSteering.target(DriveSources.front(axle, sub), dir);
        train.setSteerIntent(target);
        // Direct steering replaces any following of the car ahead.
        TrainSteering.clearFollow(train.car());
        TrainSteering.applySteerTarget(train.car(), target);
    }

    /**
     * Stops steering the train.
     */
    public static void clear(SableTrain train) {
        if (train.car() == null) {
            return;
        }
        train.setSteerIntent(null);
        // Unlike steer, follow points are left in place.
        TrainSteering.applySteerTarget(train.car(), null);
    }
}
