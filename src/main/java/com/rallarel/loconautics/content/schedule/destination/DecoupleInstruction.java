/*
 * Schedule step that splits the train after a given number of cars, with the locomotive counted as
 * car 1, and parks the detached part. The ids beyond the cut are read before splitting and stored
 * with rememberFormer, where couple and maneuver steps read them through former(). Each of those
 * cars is then held with zero target speed and soft brakes. The step finishes at once whether or
 * not the split happened.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.ConsistDecoupler;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.TrainBrakes;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class DecoupleInstruction extends ScheduleInstruction {

    public DecoupleInstruction() {
        data.putInt("Value", 1);
    }

    @Override
    public ResourceLocation getId() {
        return LoconauticsConstants.id("decouple");
    }

    @Override
    public boolean supportsConditions() {
        return false;
    }

    /**
     * Values below 1 read as 1, e.g. 0 becomes 1.
     */
    public int cars() {
        // The locomotive counts as car 1
        return Math.max(1, intData("Value"));
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {

        SableTrain self = runtime.train();

        if (level instanceof ServerLevel server && self != null) {

            // Read before split so the set reflects the consist as it was before the cut.
            Set<UUID> former = ConsistDecoupler.carsBeyond(server, self.id(), cars());

            // On refusal nothing is remembered or held, and the runtime's earlier former set stays
            // as it was.
            if (!ConsistDecoupler.split(server, self.id(), cars())) {
                LoconauticsConstants.LOGGER.info("[maneuver] {} decouple after {} cars refused", LogFormat.shortId(self.id()), cars());
                runtime.announcer().line(Component.literal("Nothing to decouple after car " + cars() + ", the locomotive counts as car 1"));
                return finishInstant(runtime);
            }

            runtime.rememberFormer(former);

            // hold the cut cars in place
            for (UUID uuid : former) {
                SableTrain train = SableTrainRegistry.get(uuid);
                if (train == null) continue;
                train.setScheduleHold(true);
                train.setTargetSpeed(0.0);
                TrainBrakes.holdSoft(train);
            }

            LoconauticsConstants.LOGGER.info("[maneuver] {} decoupled after {} cars, {} trains left behind", LogFormat.shortId(self.id()), cars(), former.size());
            return finishInstant(runtime);
        }
        return finishInstant(runtime);
    }
}
