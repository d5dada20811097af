/*
 * Schedule step that drives the train slowly toward cars it was split from. It finishes once any
 * of those cars joins its connected sub-levels, or gives up after creeping more than limit()
 * blocks. While neither happens, it calls waitHere and returns null; when no maneuver is running
 * it starts one at 10. The creep start position is kept per train id in the shared static
 * CREEP_START map. Both exits end the maneuver, but only the coupled path releases the hold on the
 * left-behind cars and clears the runtime's former set.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Train creeps until it is coupled again to the cars it left behind, giving up after a set distance.
 */
public class CoupleInstruction extends ScheduleInstruction {

    // Position where each train started creeping.
    private static final Map<UUID, Vector3d> CREEP_START = new HashMap<>();

    public CoupleInstruction() {
        // Default give-up distance is 32 blocks; values below 4, including 0 and negatives, read
        // as 4.
        data.putInt("Value", 32);
    }

    @Override
    public ResourceLocation getId() {
        return LoconauticsConstants.id("couple");
    }

    @Override
    public boolean supportsConditions() {
        return false;
    }

    public int limit() {
        // At least 4 blocks
        return Math.max(4, intData("Value"));
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {

        SableTrain self = runtime.train();
        Set<UUID> former = runtime.former();

        // Done when off the server, nothing was left behind, or already coupled
        if (!(level instanceof ServerLevel server) || self == null || former.isEmpty() || coupled(server, self, former)) {
            finish(runtime, self, former);
            return finishInstant(runtime);
        }

        // creep slowly towards the left-behind cars
        if (!runtime.maneuver()) {
            // a new creep measures from its own start, not one left by an earlier creep
            CREEP_START.remove(self.id());
            runtime.startManeuver(former, 10);
        }

        Vector3d at = TrainStatusChat.bodyPosition(self);
        // The first position seen for this train becomes the creep start; a null body position
        // skips the distance check on this call.
        Vector3d start = at == null ? null : CREEP_START.computeIfAbsent(self.id(), k -> at);

        // Straight-line distance: starting at x=0 and now at x=33 with the default limit of 32
        // gives up.
        if (start != null && start.distance(at) > limit()) {
            CREEP_START.remove(self.id());
            LoconauticsConstants.LOGGER.info("[maneuver] {} couple gave up after {} blocks", LogFormat.shortId(self.id()), limit());
            runtime.announcer().line(Component.literal("Could not couple within " + limit() + " blocks"));
            runtime.endManeuver();
            return finishInstant(runtime);
        }

        runtime.waitHere();
        return null;
    }

    /**
     * Runs for every exit at the top of start, including no train or a non-server level. It
     * releases the hold on each left-behind car still in the registry and skips ids that are no
     * longer registered.
     */
    private static void finish(SableScheduleRuntime runtime, @Nullable SableTrain self, Set<UUID> former) {
        if (self != null) CREEP_START.remove(self.id());

        // release the hold on the left-behind cars
        for (UUID uuid : former) {
            SableTrain train = SableTrainRegistry.get(uuid);
            if (train != null) train.setScheduleHold(false);
        }
        runtime.clearFormer();
        runtime.endManeuver();
        LoconauticsConstants.LOGGER.info("[maneuver] couple done, former cleared");
    }

    /**
     * True as soon as any one left-behind train's sub-level is in the set connected to this
     * train's car, so coupling to part of the cut cars counts as done.
     */
    private static boolean coupled(ServerLevel server, SableTrain self, Set<UUID> former) {
        Set<UUID> team = TrainConsist.connectedSubLevels(server, self.car().subLevelId());

        for (UUID uuid : former) {
            SableTrain train = SableTrainRegistry.get(uuid);
            if (train != null && team.contains(train.car().subLevelId())) return true;
        }
        return false;
    }
}
