package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a car follow the target speed of a servo-braked leader in its
 * consist. The follower takes the leader's target speed, negated when the
 * two cars drive in opposite directions, and is marked as servo-braked and
 * following.
 */
public final class ConsistFollow {
    private ConsistFollow() {}

    public static void apply(SableTrain train) {
        // A car servo-braked on its own is skipped. One set to follow on an earlier tick is
        // updated again, so it keeps tracking its leader's speed.
        if ((train.servoBrake() && !train.isFollowing()) || train.brakeHold() || train.isDerailed() || train.isPhysics()) return;
        if (train.car() == null || train.car().subLevelId() == null) return;
        ServerLevel level = train.level();
        UUID myId = train.car().subLevelId();
        if (level == null) return;
        SableTrain leader = null;
        for (UUID id : TrainConsist.connectedThisTick(level, myId)) {
            if (id.equals(myId)) continue;
            SableTrain other = SableTrainRegistry.bySubLevel(id);
            // The leader must itself be servo-braked and not following, so followers never chain
            // off other followers.
            if (other != null && other.servoBrake() && !other.isFollowing() && !other.isDerailed()
                && other.car() != null && other.level() == level) {
                leader = other;
                // The first match in the set's iteration order becomes the leader.
                break;
            }
        }
        if (leader == null) return;

        // Follow the leader's direction through each car's own drive tangent:
        // cars facing opposite ways get the leader's speed with the sign flipped.
        Vec3 mine = SableTrainDriver.scheduleDriveTangent(train);
        Vec3 theirs = SableTrainDriver.scheduleDriveTangent(leader);
        // If either tangent is missing, the cars are treated as facing the same way.
        double sense = mine == null || theirs == null || mine.dot(theirs) >= 0.0 ? 1.0 : -1.0;
        train.setTargetSpeed(leader.targetSpeed() * sense);
        train.setServoBrake(true);
        train.setFollowing(true);
    }
}
