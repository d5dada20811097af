// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleRuntime.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;

import net.minecraft.world.level.Level;

/** Where a train is in its schedule: the entry, the phase, cooldowns and arrival predictions. */
public class ScheduleRuntime {
    private static final int INTERVAL = 40;

    public Train train;
    public Schedule schedule;
    public boolean paused;
    public boolean completed;
    public int currentEntry;
    public State state = State.PRE_TRANSIT;
    public List<Integer> predictionTicks = new ArrayList<>();
    int cooldown;

    public ScheduleRuntime(Train train) {
        this.train = train;
    }

    /** Takes the schedule on from its first entry; auto marks one handed over by a station rather than a player. */
    public void setSchedule(Schedule schedule, boolean auto) {
        // The auto flag is ignored in this stub, unlike Create's runtime, which keeps it (as
        // isAutoSchedule) along with the schedule.
        this.schedule = schedule;
        currentEntry = 0;
        state = State.PRE_TRANSIT;
        paused = false;
        completed = false;
        cooldown = 0;
        predictionTicks.clear();
    }

    /** Waits a while before the next try at the current entry. */
    public void startCooldown() {
        cooldown = INTERVAL;
    }

    /**
     * Before transit, starts the current entry's instruction and follows the path it returns; at a
     * stop, moves on to the next entry once there is nothing to wait for (entries with wait
     * conditions hold the train, the conditions being the mod's). Waits out the cooldown first.
     */
    public void tick(Level level) {
        if (schedule == null || paused || completed)
            return;
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (currentEntry >= schedule.entries.size()) {
            currentEntry = 0;
            if (!schedule.cyclic) {
                completed = true;
                return;
            }
        }
        if (schedule.entries.isEmpty())
            return;
        ScheduleEntry entry = schedule.entries.get(currentEntry);
        if (state == State.POST_TRANSIT) {
            if (entry.conditions.isEmpty()) {
                state = State.PRE_TRANSIT;
                currentEntry++;
            }
            return;
        }
        if (state == State.IN_TRANSIT)
            return;
        DiscoveredPath path = entry.instruction.start(this, level);
        if (path == null)
            return;
        train.navigation.startNavigation(path);
        state = State.IN_TRANSIT;
    }

    /** The train reached the station of the current entry: it now waits there. */
    public void destinationReached() {
        if (state != State.IN_TRANSIT)
            return;
        state = State.POST_TRANSIT;
    }

    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }
}
