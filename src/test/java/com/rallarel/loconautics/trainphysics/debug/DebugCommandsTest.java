/*
 * Drives the /dbgloco console and player commands against trains saved by the fixtures and checks
 * their exact reply lines. Commands run through TestServer.run are anonymous. Commands that act on
 * a looked-at or selected train run through Inspector, a fake player placed above a train row and
 * looking straight down. Inspector records every message sent to it. Each test removes its saved
 * train in a finally block using the same number it was created with. Tests that change static
 * tuning values restore them there as well.
 */
package com.rallarel.loconautics.trainphysics.debug;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.runCommand;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.ScheduleEntry;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.trainphysics.signal.SignalSnap;
import com.rallarel.loconautics.trainphysics.station.StationLanding;
import java.util.ArrayList;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.util.FakePlayer;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import org.junit.jupiter.api.Test;

class DebugCommandsTest {
    /**
     * Taken once, when the class loads. Inspector needs it in its constructor.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void theTrainBranchesAnswerAboutATrain() {
        SableTrain train = savedTrain("Debug Express", 300);
        SableTrainSpawner.lastTrainId = train.id(); // as an assembly leaves it, for the console
        String sub = LogFormat.shortId(train.car().subLevelId());
        String self = LogFormat.shortId(train.id());
        try {
            // The line ends with a speed that varies, so the checks compare only the fixed prefix.
            String described = sub + " is Sable train 'Debug Express' (train " + self + "), 1 bogey(s), embodied, on rail, speed ";
            assertTrue(TestServer.run("/dbgloco istrain " + train.car().subLevelId()).get(0).startsWith(described));
            // Both the car's sub-level id and the train's own id resolve to the same description.
            assertTrue(TestServer.run("/dbgloco istrain " + train.id()).get(0).startsWith(described));
            UUID stranger = UUID.randomUUID();
            // A well-formed UUID that belongs to no train gives a refusal that still quotes its
            // short id.
            assertEquals(List.of(LogFormat.shortId(stranger) + " is not a Sable train"), TestServer.run("/dbgloco istrain " + stranger));
            assertEquals(List.of("not a sub-level uuid"), TestServer.run("/dbgloco istrain nope"));
            // With no argument, the command counts the registered cars from the same registry the
            // test reads.
            assertEquals(List.of(SableTrainRegistry.all().size() + " Sable train car(s) registered"), TestServer.run("/dbgloco istrain"));

            List<String> graphs = TestServer.run("/dbgloco graph");
            String graph = LogFormat.shortId(train.car().carriage().graph().id);
            assertTrue(graphs.get(0).endsWith(" track graph(s)"), graphs.toString());
            // The train's graph appears as an indented line that starts with its short id and ends
            // with one Sable car.
            assertTrue(graphs.stream().anyMatch(l -> l.startsWith("  " + graph + ": ") && l.endsWith(" 1 Sable car(s)")), graphs.toString());
            List<String> rails = TestServer.run("/dbgloco graph train");
            // The bare graph train branch reports the last assembled train, which was set above.
            assertEquals("train 'Debug Express' " + self, rails.get(0));
            assertTrue(rails.get(1).startsWith("span: graph " + graph + ", lead ("), rails.toString());
            // After the header, the next line is the span and the one after is bogey b0, both on
            // the same graph.
            assertTrue(rails.get(2).startsWith("b0: graph " + graph), rails.toString());

            assertTrue(TestServer.run("/dbgloco cartstate").get(0).startsWith("cart " + self + " 'Debug Express': "));
            assertEquals(List.of("cart state watch on"), TestServer.run("/dbgloco cartstate watch true"));
            assertEquals(List.of("cart state watch off"), TestServer.run("/dbgloco cartstate watch false"));

            // An embodied train is absent from the ghost gap report.
            assertFalse(TestServer.run("/dbgloco ghostgap").stream().anyMatch(l -> l.contains(self)));
            train.setResidency(SableTrain.Residency.GHOST);
            // After being switched to GHOST, the train is listed and shown as having no mate with
            // a rail cursor.
            assertTrue(TestServer.run("/dbgloco ghostgap").contains("ghost " + self + " 'Debug Express': no mate with a rail cursor"));
        } finally {
            removeSavedTrain(train, 300);
        }
    }

    @Test
    void purgeTrainRemovesALiveTrainAndOtherwiseItsSavedRecord() {
        SableTrain train = savedTrain("Purged Local", 310);
        try {
            // Purging a live train removes it from the registry, from the saved store and from the
            // sub-level container.
            assertEquals(List.of("purged live train " + train.id()), TestServer.run("/dbgloco purgetrain " + train.id()));
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(train.id()));
            assertNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId()));

            // A saved train that never came back is dropped from the save.
            SableTrain saved = savedTrain("Saved Only", 320);
            // Removing only the registry entry leaves the saved record with no live train behind
            // it. That is the second branch of purgetrain.
            SableTrainRegistry.remove(saved.id());
            assertEquals(List.of("dropped saved record " + saved.id() + ", no live train held it"),
                    TestServer.run("/dbgloco purgetrain " + saved.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(saved.id()));
            // The fixture cleanup for this train runs here, inside the try, since the finally
            // block only covers the first train.
            removeSavedTrain(saved, 320);
            // Text that is not a UUID is refused.
            assertEquals(List.of("not a train uuid"), TestServer.run("/dbgloco purgetrain nope"));
        } finally {
            removeSavedTrain(train, 310);
        }
    }

    /** A player standing above the train at row z, looking straight down at it, who keeps every line shown to them. */
    private static final class Inspector extends FakePlayer {
        /**
         * Collects every system message sent to this player, in order. run hands this list to
         * runCommand.
         */
        final List<String> lines = new ArrayList<>();

        Inspector(int z) {
            super(LEVEL, new GameProfile(UUID.randomUUID(), "inspector"));
            // The .5 offsets centre the player on the block. Pitch 90 looks straight down, and
            // trains are saved on the row matching the z given. Row 990 has no train, which gives
            // a player with nothing in sight.
            moveTo(5010.5, 70, z + .5, 0f, 90f);
        }

        @Override
        public void sendSystemMessage(Component message) {
            // Keeps only the plain text of each message, so tests compare strings.
            lines.add(message.getString());
        }

        /** Runs the line as this player with permission 4; the lines shown, to the player and as feedback. */
        List<String> run(String line) {
            return runCommand(this, lines, line);
        }
    }

    @Test
    void scheduleBranchesWorkOnTheTrainThePlayerSelectedByLookingAtIt() {
        SableTrain train = savedTrain("Selected Local", 940);
        Inspector inspector = new Inspector(940);
        String self = LogFormat.shortId(train.id());
        try {
            // Status refuses until a train has been selected.
            assertEquals(List.of("[loco] select a train first"), inspector.run("/dbgloco schedule status"));
            // Selecting picks the train under the player's gaze, the one saved on row 940.
            assertEquals(List.of("[loco] selected train " + self), inspector.run("/dbgloco schedule select"));
            // Status and stop give separate replies for a train without a schedule.
            assertEquals(List.of("[loco] no station schedule on " + self), inspector.run("/dbgloco schedule status"));
            assertEquals(List.of("[loco] no schedule on " + self), inspector.run("/dbgloco schedule stop"));

            Schedule schedule = new Schedule();
            schedule.entries.add(new ScheduleEntry(new DestinationInstruction(), new ArrayList<>()));
            schedule.entries.add(new ScheduleEntry(new DestinationInstruction(), new ArrayList<>()));
            // A schedule with two entries starts at the first one, so status reads 1/2 before
            // transit and is cyclic.
            SableScheduleRuntime runtime = SableScheduleRuntime.assign(train.id(), schedule);
            assertEquals(List.of("[loco] entry 1/2, PRE_TRANSIT, running, cyclic"), inspector.run("/dbgloco schedule status"));
            // Resume with nothing paused is refused and leaves the runtime alone.
            assertEquals(List.of("[loco] nothing paused to resume"), inspector.run("/dbgloco schedule resume"));
            // The hold is set just before stop to show that pausing also drops it.
            train.setScheduleHold(true);
            assertEquals(List.of("[loco] schedule paused"), inspector.run("/dbgloco schedule stop"));
            assertTrue(runtime.paused);
            assertFalse(train.scheduleHold(), "a paused schedule holds the train no longer");
            assertEquals(List.of("[loco] schedule resumed"), inspector.run("/dbgloco schedule resume"));
            assertFalse(runtime.paused);
            assertEquals(List.of("[loco] schedule cleared"), inspector.run("/dbgloco schedule clear"));
            // Clearing removes the runtime altogether, rather than leaving it paused.
            assertNull(SableScheduleRuntime.get(train.id()));

            // derail acts on the looked-at train and replies with its name.
            assertEquals(List.of("Derailed Selected Local"), inspector.run("/dbgloco derail"));
            assertTrue(train.isDerailed());
            Inspector elsewhere = new Inspector(990);
            assertEquals(List.of("No Sable train in sight"), elsewhere.run("/dbgloco derail"));
            // From an empty row, both the derail command and schedule select refuse.
            assertEquals(List.of("[loco] look at a train to select it"), elsewhere.run("/dbgloco schedule select"));
        } finally {
            SableScheduleRuntime.clear(train.id());
            removeSavedTrain(train, 940);
        }
    }

    @Test
    void stationAndSignalOffsetsAreSetShownAndReset() {
        Inspector inspector = new Inspector(990);
        try {
            assertEquals(List.of("[loco] station park offset set to 2.5, the green column moves with it"),
                    inspector.run("/dbgloco station offset 2.5"));
            // The command writes straight to the static StationLanding.parkOffset.
            assertEquals(2.5, StationLanding.parkOffset);
            // "end" is the same offset under another name.
            assertTrue(inspector.run("/dbgloco station end").get(0).startsWith("[loco] station park offset is 2.5 "));
            inspector.run("/dbgloco station end -1");
            assertEquals(-1.0, StationLanding.parkOffset);
            inspector.run("/dbgloco station reset");
            // Reset restores -0.586, the same value the finally block writes back.
            assertEquals(-0.586, StationLanding.parkOffset);

            inspector.run("/dbgloco signal offset 3");
            assertEquals(3.0, SignalSnap.stopOffset);
            assertTrue(inspector.run("/dbgloco signal offset").get(0).startsWith("[loco] signal stop offset is 3.0 "));
            inspector.run("/dbgloco signal offset 17");
            // 17 is outside the accepted range, so the earlier 3.0 is kept.
            assertEquals(3.0, SignalSnap.stopOffset, "out of range, refused");
            inspector.run("/dbgloco signal reset");
            // Reset restores 0.65, which the finally block also writes back.
            assertEquals(0.65, SignalSnap.stopOffset);
        } finally {
            // These are static fields shared across tests, so they are restored even if an assert
            // failed.
            StationLanding.parkOffset = -0.586;
            SignalSnap.stopOffset = 0.65;
        }
    }

    @Test
    void poseEditsTheTweakOfTheLookedAtTrain() {
        SableTrain train = savedTrain("Posed Local", 945);
        Inspector inspector = new Inspector(945);
        try {
            // The reply echoes every part of the pose. The lerp is formatted to two places from
            // the train's own current speed, so the test matches whatever it was.
            assertEquals(List.of("sub level pose: roll 0.00, pitch 0.00, yaw 15.00, offset (0.000, 0.000, 0.000), lerp "
                    + String.format("%.2f", train.poseTweak().lerpSpeed())), inspector.run("/dbgloco pose yaw 15"));
            assertEquals(15, train.poseTweak().targetYaw());
            // The offset takes x, y and z in order, so the third value, -3, becomes targetZ.
            inspector.run("/dbgloco pose offset 1 2 -3");
            assertEquals(-3, train.poseTweak().targetZ());
            inspector.run("/dbgloco pose lerp 0.5");
            assertEquals(0.5, train.poseTweak().lerpSpeed());
            // The quiet setter marks the train derailed, which reset then reports by deferring its
            // effect to the next rerail.
            train.setDerailedQuiet(true);
            assertTrue(inspector.run("/dbgloco pose reset").get(0).endsWith(", derailed so it applies on the next rerail"));
            assertEquals(0, train.poseTweak().targetYaw());
            // Reset zeroes both the yaw and the offset.
            assertEquals(0, train.poseTweak().targetZ());
            // An empty pose command from a player with no train in sight is refused.
            assertEquals(List.of("no train under the crosshair"), new Inspector(990).run("/dbgloco pose"));
        } finally {
            removeSavedTrain(train, 945);
        }
    }

    @Test
    void ghostForceUnloadsTheLookedAtTrainsBodyAndStatusCountsTheGhosts() {
        SableTrain train = savedTrain("Ghosted Local", 935);
        Inspector inspector = new Inspector(935);
        String self = LogFormat.shortId(train.id());
        try {
            List<String> status = inspector.run("/dbgloco ghost status");
            // Status lists this train's residency description followed by its station ticket
            // state.
            assertTrue(status.contains("[loco] " + TrainResidency.describe(train) + " no station ticket"), status.toString());
            // The final status line counts ghosts against every registered train. None are ghosts
            // yet.
            assertEquals("[loco] 0 ghost(s) of " + SableTrainRegistry.all().size() + " train(s)", status.get(status.size() - 1));

            // The body id is read before force, because force takes the body out of the level.
            UUID body = train.car().subLevelId();
            assertEquals(List.of("[loco] " + self + " body pushed to the holding chunk, it should be a ghost now"),
                    inspector.run("/dbgloco ghost force"));
            assertNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(body), "the body left the level");
            // The train notes the holding chunk (it turns ghost once Sable reports the unload; no tick
            // runs here, since a ghost's tick reaches a mixin accessor).
            assertTrue(TrainResidency.describe(train).contains(" bodyChunk=[313, 58] "), TrainResidency.describe(train));
            // With the body gone, there is no longer a looked-at train, and none was selected, so
            // a second force is refused.
            assertEquals(List.of("[loco] look at a train or select one first"), inspector.run("/dbgloco ghost force"));
        } finally {
            removeSavedTrain(train, 935);
        }
    }

    @Test
    void forceBranchesAuditTheLookedAtTrain() {
        SableTrain train = savedTrain("Audited Local", 925);
        Inspector inspector = new Inspector(925);
        try {
            // No physics step has run for it (a powered car's tick reaches a mixin accessor here), so no ledger.
            assertEquals(List.of("[loco] no ledger for that car, is /dbgloco force on"), inspector.run("/dbgloco force why"));
            // The force branches need a looked-at train, so a player on the empty row is refused.
            assertEquals(List.of("[loco] look at a train first"), new Inspector(990).run("/dbgloco force top"));

            inspector.run("/dbgloco force threshold 2");
            inspector.run("/dbgloco force anomaly 7.5");
            assertEquals(List.of("[loco] chat at 2.0 b/s per source, anomaly dump at 7.5 b/s a tick or 2.5 rad/s of spin"),
                    inspector.run("/dbgloco force threshold"));
            inspector.run("/dbgloco force reset");
            assertEquals(1.0, ForceTrace.chatDeltaV);
            // Reset returns the thresholds to 1.0 and 4.0.
            assertEquals(4.0, ForceTrace.anomalyDeltaV);
            boolean chat = ForceTrace.chat;
            // A bare force command flips ForceTrace.chat. The expected reply depends on what the
            // state was before.
            assertTrue(inspector.run("/dbgloco force").get(0).startsWith(chat ? "[loco] force chat off" : "[loco] force chat on"));
            assertEquals(!chat, ForceTrace.chat);
            // A second call flips chat back, leaving the static state as the test found it.
            inspector.run("/dbgloco force");
        } finally {
            removeSavedTrain(train, 925);
        }
    }
}
