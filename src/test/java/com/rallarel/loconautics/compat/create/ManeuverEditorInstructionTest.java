/*
 * Checks the four schedule instructions the mod adds to Create's schedule editor. Each one is
 * built from its registered supplier and placed in a new schedule. The schedule is saved and
 * reloaded, and the checks then read summaries and icons from the reloaded copy. This proves the
 * ids and data survive serialization. Finally Create's schedule runtime starts the maneuver entry
 * to show how it hands control on.
 */
package com.rallarel.loconautics.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The fire/decouple/maneuver/couple entries the common setup adds to Create's schedule editor. */
class ManeuverEditorInstructionTest {

    /**
     * Builds an instruction from Create's list of id and supplier pairs. The assertion of exactly
     * one match fails if an id is missing or registered twice.
     */
    private static ScheduleInstruction create(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("loconautics", path);
        List<ScheduleInstruction> found = Schedule.INSTRUCTION_TYPES.stream().filter(type -> type.getFirst().equals(id))
                .map(type -> (ScheduleInstruction) type.getSecond().get()).toList();
        assertEquals(1, found.size(), id + " is registered once");
        return found.getFirst();
    }

    @Test
    void theEntriesAreInCreatesEditorAndSurviveASavedSchedule() {
        // The shared test server is obtained first; its registry access is needed to write and
        // read the schedule.
        TestServer.get();
        Schedule schedule = new Schedule();
        for (String path : List.of("fire", "decouple", "maneuver", "couple")) {
            ScheduleEntry entry = new ScheduleEntry();
            entry.instruction = create(path);
            schedule.entries.add(entry);
        }
        // Entry 3 is "couple"; setting its Value to 1 makes its summary read "within 1 block". The
        // other three keep their defaults: 0 fires, 1 car, 10% speed.
        schedule.entries.get(3).instruction.getData().putInt("Value", 1);

        var registries = TestServer.server().registryAccess();
        // Writes and reloads the schedule, so every check below runs on data that went through a
        // save.
        Schedule loaded = Schedule.fromTag(registries, schedule.write(registries));
        assertEquals(List.of("Fire 0 times", "Leave 1 car behind", "Maneuver at 10% speed", "Couple within 1 block"),
                loaded.entries.stream().map(e -> e.instruction.getSummary().getSecond().getString()).toList());
        // Couple and decouple share the knuckle item; couple shows it open.
        ItemStack decouple = loaded.entries.get(1).instruction.getSecondLineIcon();
        ItemStack couple = loaded.entries.get(3).instruction.getSecondLineIcon();
        assertEquals(LoconauticsRegistries.KNUCKLE_ITEM.get(), couple.getItem());
        assertNull(decouple.get(DataComponents.CUSTOM_MODEL_DATA));
        assertEquals(1, couple.get(DataComponents.CUSTOM_MODEL_DATA).value());

        // Create's runtime starting one finds no path and moves on to the next entry.
        ScheduleRuntime runtime = new ScheduleRuntime(null);
        runtime.schedule = loaded;
        // Entry 2 is the maneuver, started just after arriving.
        runtime.currentEntry = 2;
        runtime.state = ScheduleRuntime.State.POST_TRANSIT;
        // A null result from start, with the index moved from 2 to 3 and the state back to
        // PRE_TRANSIT, means the entry was skipped.
        assertNull(loaded.entries.get(2).instruction.start(runtime, TestServer.level()));
        assertEquals(3, runtime.currentEntry);
        assertEquals(ScheduleRuntime.State.PRE_TRANSIT, runtime.state);
    }
}
