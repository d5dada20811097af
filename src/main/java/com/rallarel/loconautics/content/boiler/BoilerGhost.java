package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.List;

/**
 * Steps the boiler of a train group while it runs a working schedule.
 */
public final class BoilerGhost {

    private BoilerGhost() {}

    /**
     * One tick: spends a tick on the first boiler summary in the group and, if the boiler reports a
     * problem, stops the leader and raises the stop alert.
     */
    public static void step(SableTrain leader, List<SableTrain> group) {
        BoilerSummary summary = null;
        // Only the first car with a summary is ticked; summaries on other cars are ignored.
        for (SableTrain car : group) {
            if (car.boilerSummary() != null) {
                summary = car.boilerSummary();
                break;
            }
        }
        boolean scheduled = BoilerStopAlert.hasWorkingSchedule(group);
        // Without a working schedule no tick is spent.
        if (summary == null || !scheduled) return;
        summary.spendTick();
        String problem = summary.problem();
        if (problem == null) return;
        // The target speed is set to zero on every tick the problem persists.
        leader.setTargetSpeed(0);
        BoilerStopAlert.check(leader, group, summary, null);
    }
}
