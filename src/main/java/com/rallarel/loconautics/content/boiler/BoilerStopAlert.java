package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Reports, once, that a scheduled train stands still because its boiler has
 * a problem ({@link BoilerSummary#problem()}).
 */
public final class BoilerStopAlert {
    private BoilerStopAlert() {}

    /** Below this speed the train counts as stopped. */
    private static final double STOPPED_SPEED = 0.001;

    public static List<SableTrain> rake(SableTrain train) {
        List<SableTrain> group = new ArrayList<>();
        group.add(train);
        // Unknown members are skipped, and duplicates are skipped too, so the train appears only
        // once even if its own id is in the consist.
        for (UUID m : train.consistCache()) {
            SableTrain other = SableTrainRegistry.bySubLevel(m);
            if (other != null && !group.contains(other)) group.add(other);
        }
        return group;
    }

    /** @return whether any car in the group runs an unfinished, unpaused schedule */
    public static boolean hasWorkingSchedule(List<SableTrain> group) {
        for (SableTrain t : group) {
            SableScheduleRuntime rt = SableScheduleRuntime.get(t.id());
            if (rt != null && !rt.completed && !rt.paused) return true;
        }
        return false;
    }

    /** @param steamPressure pooled steam pressure, or null when unknown */
    public static void check(SableTrain train, List<SableTrain> group, BoilerSummary summary,
                             @Nullable Float steamPressure) {
        String problem = summary.problem();
        // Null pressure counts as unknown and does not hold the alert back.
        if (problem == null) return;
        // Remaining steam still moves the train.
        if (steamPressure != null && steamPressure > 0F) return;
        // Uses abs so a train rolling backwards also counts as moving.
        if (Math.abs(train.speed()) > STOPPED_SPEED) return; // still rolling
        // Stops on the first working schedule among the cars.
        if (!hasWorkingSchedule(group)) return;
        TrainStatusChat.cannotContinueOnce(train,
            LoconauticsLang.translate("boiler.stopped." + problem).component());
    }
}
