/*
 * Pushes rail-pose data to the bogey block entities on a train car's sub-level and drives wheel
 * animation. updateYaw first syncs ghost wheel swing. On a derailed train it clears each driven
 * bogey's rail pose. Otherwise it finds each driven bogey and each cached idle bogey at the plot
 * center block plus its local offset. It gives BogeyYawVisual a Link built by railLinkOf and a
 * counter vector from PoseTweak. updateWheels advances wheel animation only for tracked,
 * non-force-glued cars that are moving.
 */
package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.rallarel.loconautics.trainphysics.visual.BogeyYawVisual;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3f;

public final class BogeyVisualUpdates {

    private BogeyVisualUpdates() {}

    static void updateYaw(SableTrain train) {
        GhostWheelBodies.syncSwing(train);
        // Clearing and returning keeps bogeys from holding their last rail pose after a
        // derailment.
        if (train.isDerailed()) {
            clearBogeyRailPose(train);
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        SableTrain.Car car = train.car();
        if (car.subLevelId() == null) return;
        if (!(container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel sub) || sub.isRemoved()) return;
        // An empty bogey list returns before the idle-bogey loop, so idle bogeys are not updated
        // either.
        if (car.bogeys().isEmpty()) return;
        ServerLevel subLevel = sub.getLevel();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            // Bogey local positions are stored relative to the plot's center block.
            BlockPos worldPos = sub.getPlot().getCenterBlock().offset(bogey.localPos());
            if (!(subLevel.getBlockEntity(worldPos) instanceof AbstractBogeyBlockEntity be)) continue;
            // A zero offset is passed for every driven bogey.
            Vector3f offsetLocal = new Vector3f();
            // The counter vector is taken at the block's center, hence the +0.5 on each axis.
            Vector3d counter = PoseTweak.counter(sub,
                    new Vector3d(worldPos.getX() + 0.5, worldPos.getY() + 0.5, worldPos.getZ() + 0.5),
                    car.carriage().referenceForward(), train.poseTweak());
            BogeyYawVisual.setRailPose(be, railLinkOf(bogey.rail()), offsetLocal,
                    new Vector3f((float) counter.x, (float) counter.y, (float) counter.z));
        }

        for (BlockPos local : SubLevelSplitWatcher.idleBogeysCached(train)) {
            BlockPos worldPos = sub.getPlot().getCenterBlock().offset(local);
            // Idle bogeys without a resolved rail are skipped before any block entity lookup.
            RailCarriage idleRail = SubLevelSplitWatcher.idleBogeyRail(train, sub, local);
            if (idleRail == null) continue;
            if (!(subLevel.getBlockEntity(worldPos) instanceof AbstractBogeyBlockEntity be)) continue;
            Vector3d counter = PoseTweak.counter(sub,
                    new Vector3d(worldPos.getX() + 0.5, worldPos.getY() + 0.5, worldPos.getZ() + 0.5),
                    car.carriage().referenceForward(), train.poseTweak());
            BogeyYawVisual.setRailPose(be, railLinkOf(idleRail), new Vector3f(),
                    new Vector3f((float) counter.x, (float) counter.y, (float) counter.z));
        }
    }

    static BogeyYawVisual.Link railLinkOf(RailCarriage rail) {
        // A null Link results when the rail, its graph or any node of either travelling point is
        // missing; it is passed to setRailPose unchanged.
        if (rail == null || rail.graph() == null) return null;
        TravellingPoint lead = rail.leading();
        TravellingPoint trail = rail.trailing();
        if (lead == null || trail == null || lead.node1 == null || lead.node2 == null
                || trail.node1 == null || trail.node2 == null) return null;
        return new BogeyYawVisual.Link(rail.graph().id,
                lead.node1.getNetId(), lead.node2.getNetId(), (float) lead.position,
                trail.node1.getNetId(), trail.node2.getNetId(), (float) trail.position,
                rail.lastTravelSign() < 0);
    }

    /**
     * Only the car's driven bogeys are cleared; cached idle bogeys keep whatever pose they last
     * had.
     */
    static void clearBogeyRailPose(SableTrain train) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        SableTrain.Car car = train.car();
        if (car.subLevelId() == null) return;
        if (!(container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel sub) || sub.isRemoved()) return;
        ServerLevel subLevel = sub.getLevel();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            BlockPos worldPos = sub.getPlot().getCenterBlock().offset(bogey.localPos());
            if (subLevel.getBlockEntity(worldPos) instanceof AbstractBogeyBlockEntity be) {
                BogeyYawVisual.clearRailBodyPose(be);
            }
        }
    }

    static void updateWheels(SableTrain train) {
        SableTrain.Car car = train.car();
        // Force-glued cars and trackless trains are skipped, so TrainRailAdvance never animates
        // their wheels here.
        if (SableTrainDriver.useForceGlue(car) || train.isTrackless()) return;
        double ds = train.speed();
        // With zero speed there is nothing to advance, so the sub-level lookup is skipped.
        if (ds == 0.0) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        if (car.subLevelId() == null) return;
        if (!(container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel sub) || sub.isRemoved()) return;
        TrainRailAdvance.animateBogeyWheels(car, sub, ds);
    }
}
