// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleRuntime.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.entity.Train;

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

    /** Waits a while before the next try at the current entry. */
    public void startCooldown() {
        cooldown = INTERVAL;
    }

    /** Counts the cooldown down; other work belongs to the instructions and conditions. */
    public void tick(Level level) {
        if (schedule == null || paused || completed)
            return;
        if (cooldown > 0)
            cooldown--;
        if (currentEntry >= schedule.entries.size()) {
            currentEntry = 0;
            if (!schedule.cyclic) {
                completed = true;
                return;
            }
        }
    }

    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }
}
