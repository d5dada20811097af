/*
 * Adds debug subcommands to a Brigadier root supplied by the caller. They cover derailing, a hop
 * probe, the signal and station stop offsets, ghost residency, and per-player control of station
 * schedules. The schedule commands act on the train a player chose with "schedule select", which
 * is kept in SELECTED under the player's UUID. The hop and ghost-force commands use that selection
 * when one exists and otherwise use the train the player is looking at. Offset commands write
 * static fields on SignalSnap and StationLanding, so one player's change applies to every train.
 * Each handler replies in chat and returns 1 on success or 0 on failure.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.signal.SignalSnap;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.StationChunkTickets;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.rallarel.loconautics.trainphysics.station.StationLanding;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RailDebug {

    private RailDebug() {}

    /**
     * Maps a player's UUID to the id of the train they selected. Only select() adds entries, and
     * only clearSelections() removes them, so an entry can outlive its train.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();

    /**
     * Drops every player's selection at once. Nothing else removes a single entry.
     */
    public static void clearSelections() {
        SELECTED.clear();
    }

    private static UUID selectedOf(ServerPlayer p) {
        return SELECTED.get(p.getUUID());
    }

    /**
     * The "station offset" and "station end" literals are both built by stopOffsetBranch, so they
     * edit the same parkOffset. Brigadier's floatArg(-16, 16) rejects values outside that range
     * before any setter runs.
     */
    public static void addBranches(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("derail")
                        .executes(c -> SableTrainSpawner.derailLookedAt(c.getSource().getPlayerOrException())))
                .then(Commands.literal("hop").then(Commands.literal("where")
                        .executes(c -> hopWhere(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("signal")
                        .then(Commands.literal("offset")
                                .executes(c -> showSignalOffset(c.getSource().getPlayerOrException()))
                                .then(Commands.argument("blocks", FloatArgumentType.floatArg(-16, 16))
                                        .executes(c -> setSignalOffset(c.getSource().getPlayerOrException(),
                                                FloatArgumentType.getFloat(c, "blocks")))))
                        .then(Commands.literal("reset")
                                .executes(c -> resetSignal(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("station")
                        .then(stopOffsetBranch("offset"))
                        .then(stopOffsetBranch("end"))
                        .then(Commands.literal("reset")
                                .executes(c -> resetStation(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("ghost")
                        .then(Commands.literal("status")
                                .executes(c -> ghostStatus(c.getSource().getPlayerOrException())))
                        .then(Commands.literal("force")
                                .executes(c -> forceGhost(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("schedule")
                        .then(Commands.literal("select").executes(c -> select(c.getSource().getPlayerOrException())))
                        .then(Commands.literal("resume").executes(c -> resume(c.getSource().getPlayerOrException())))
                        .then(Commands.literal("stop").executes(c -> stop(c.getSource().getPlayerOrException())))
                        .then(Commands.literal("clear").executes(c -> clear(c.getSource().getPlayerOrException())))
                        .then(Commands.literal("status")
                                .executes(c -> stationStatus(c.getSource().getPlayerOrException()))));
    }

    /**
     * Without an argument the branch shows the current park offset; with "blocks" it overwrites
     * it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> stopOffsetBranch(String name) {
        return Commands.literal(name)
                .executes(c -> showStopOffset(c.getSource().getPlayerOrException()))
                .then(Commands.argument("blocks", FloatArgumentType.floatArg(-16, 16))
                        .executes(c -> setStopOffset(c.getSource().getPlayerOrException(),
                                FloatArgumentType.getFloat(c, "blocks"))));
    }

    private static int hopWhere(ServerPlayer p) {
        UUID sel = selectedOf(p);
        // A selection takes priority. If the registry yields null for the selected id, the command
        // fails and the looked-at train is not tried.
        SableTrain t = sel != null ? SableTrainRegistry.get(sel) : SableTrainSpawner.pickLookedAtTrain(p);
        if (t == null) {
            return fail(p, "look at a train or select one first");
        }
        ok(p, "hop probe for " + LogFormat.shortId(t.car().subLevelId())
                + ", green marks a rail it can take, red marks a follower that is stuck");
        for (String line : TrainRailAdvance.hopReport(t)) {
            ok(p, line);
        }
        return 1;
    }

    private static int forceGhost(ServerPlayer p) {
        UUID sel = selectedOf(p);
        SableTrain t = sel != null ? SableTrainRegistry.get(sel) : SableTrainSpawner.pickLookedAtTrain(p);
        if (t == null) {
            return fail(p, "look at a train or select one first");
        }
        // Returns 1 whatever TrainResidency.forceGhost reports; its string is passed straight to
        // the player.
        return ok(p, TrainResidency.forceGhost(t));
    }

    /**
     * Prints one line per registered train, combining residency and chunk-ticket details, then the
     * ticket summary and a count of trains whose isGhost() is true.
     */
    private static int ghostStatus(ServerPlayer p) {
        int ghosts = 0;
        for (SableTrain t : SableTrainRegistry.all()) {
            if (t.isGhost()) {
                ghosts++;
            }
            ok(p, TrainResidency.describe(t) + " " + StationChunkTickets.describe(t));
        }
        ok(p, StationChunkTickets.summary());
        return ok(p, ghosts + " ghost(s) of " + SableTrainRegistry.all().size() + " train(s)");
    }

    private static int showStopOffset(ServerPlayer p) {
        return ok(p, "station park offset is " + StationLanding.parkOffset
                + " (positive parks short of the marker, the green column sits on it)");
    }

    private static int setStopOffset(ServerPlayer p, float blocks) {
        // Static and shared, so every station landing uses the new value from then on.
        StationLanding.parkOffset = blocks;
        return ok(p, "station park offset set to " + blocks + ", the green column moves with it");
    }

    private static int resetStation(ServerPlayer p) {
        // Restores the literal -0.586 itself rather than a constant read from StationLanding, so
        // the two values are kept in step by hand.
        StationLanding.parkOffset = -0.586;
        return ok(p, "station park offset back to the baked value, " + StationLanding.parkOffset);
    }

    private static int resetSignal(ServerPlayer p) {
        SignalSnap.stopOffset = SignalSnap.DEFAULT_STOP_OFFSET;
        return ok(p, "signal stop offset back to the baked value, " + SignalSnap.stopOffset);
    }

    private static int showSignalOffset(ServerPlayer p) {
        return ok(p, "signal stop offset is " + SignalSnap.stopOffset + " (how far short of the boundary the nose parks)");
    }

    private static int setSignalOffset(ServerPlayer p, float blocks) {
        SignalSnap.stopOffset = blocks;
        return ok(p, "signal stop offset set to " + blocks + ", takes effect on the next approach");
    }

    private static int select(ServerPlayer p) {
        SableTrain t = SableTrainSpawner.pickLookedAtTrain(p);
        if (t == null) {
            return fail(p, "look at a train to select it");
        }
        // Replaces any earlier selection by this player. The train's id() is stored, not its
        // sub-level id.
        SELECTED.put(p.getUUID(), t.id());
        return scheduleOk(p, "selected train " + LogFormat.shortId(t.id()));
    }

    private static int stationStatus(ServerPlayer p) {
        UUID sel = selectedOf(p);
        if (sel == null) {
            return scheduleFail(p, "select a train first");
        }
        // The runtime is looked up by consistKey of the selected id, not by the id itself. The
        // stop and clear commands use the same key.
        SableScheduleRuntime rt = SableScheduleRuntime.get(SableScheduleRuntime.consistKey(sel));
        if (rt == null) {
            return scheduleFail(p, "no station schedule on " + LogFormat.shortId(sel));
        }
        String hold = rt.heldReason() == null ? "running" : "held, " + rt.heldReason();
        // currentEntry is zero-based and shown one-based; for example, currentEntry 0 with three
        // entries prints "entry 1/3".
        return scheduleOk(p, "entry " + (rt.currentEntry + 1) + "/" + rt.schedule.entries.size()
                + ", " + rt.state + ", " + hold + (rt.schedule.cyclic ? ", cyclic" : ""));
    }

    private static int resume(ServerPlayer p) {
        UUID sel = selectedOf(p);
        if (sel == null) {
            return scheduleFail(p, "select a train first");
        }
        // resume takes the raw selected id rather than the consist key. Its boolean result only
        // picks the message; the command returns 1 either way.
        return scheduleOk(p, SableScheduleRuntime.resume(sel) ? "schedule resumed" : "nothing paused to resume");
    }

    private static int stop(ServerPlayer p) {
        UUID sel = selectedOf(p);
        if (sel == null) {
            return scheduleFail(p, "select a train first");
        }
        UUID k = SableScheduleRuntime.consistKey(sel);
        SableScheduleRuntime rt = SableScheduleRuntime.get(k);
        if (rt == null) {
            return scheduleFail(p, "no schedule on " + LogFormat.shortId(sel));
        }
        // The runtime is paused first, then the train's schedule hold is lifted, so the train is
        // not left held by a schedule that no longer advances.
        rt.paused = true;
        releaseHold(k);
        return scheduleOk(p, "schedule paused");
    }

    private static int clear(ServerPlayer p) {
        UUID sel = selectedOf(p);
        if (sel == null) {
            return scheduleFail(p, "select a train first");
        }
        UUID k = SableScheduleRuntime.consistKey(sel);
        // Runs even when no schedule exists for the key; the hold is released either way. The
        // stored copy goes too, or the next tick would rebuild the runtime from it.
        SableScheduleRuntime.clear(k);
        ScheduleProgressStore.get(p.server).remove(k);
        releaseHold(k);
        return scheduleOk(p, "schedule cleared");
    }

    /**
     * Looks the train up in SableTrainRegistry with the key it is given; callers pass the consist
     * key. If nothing is registered under that key, no hold changes.
     */
    private static void releaseHold(UUID selected) {
        SableTrain t = SableTrainRegistry.get(selected);
        if (t != null) {
            t.setScheduleHold(false);
        }
    }

    /**
     * ok and scheduleOk send identical messages, as do fail and scheduleFail. The 1 or 0 they
     * return becomes the command's result.
     */
    private static int ok(ServerPlayer p, String msg) {
        p.sendSystemMessage(Component.literal("[loco] " + msg));
        return 1;
    }

    private static int fail(ServerPlayer p, String msg) {
        p.sendSystemMessage(Component.literal("[loco] " + msg));
        return 0;
    }

    private static int scheduleOk(ServerPlayer p, String msg) {
        p.sendSystemMessage(Component.literal("[loco] " + msg));
        return 1;
    }

    private static int scheduleFail(ServerPlayer p, String msg) {
        p.sendSystemMessage(Component.literal("[loco] " + msg));
        return 0;
    }
}
