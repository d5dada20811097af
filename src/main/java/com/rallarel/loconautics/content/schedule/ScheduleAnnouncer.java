package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.DiagnosticsConfig;
import com.rallarel.loconautics.content.schedule.condition.CargoThresholdCondition;
import com.rallarel.loconautics.content.schedule.condition.FluidThresholdCondition;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.destination.ChangeThrottleInstruction;
import com.rallarel.loconautics.content.schedule.destination.DeliverPackagesInstruction;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.content.schedule.destination.FetchPackagesInstruction;
import com.rallarel.loconautics.content.schedule.destination.ScheduleInstruction;
import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Schedule progress made readable. Every step is logged as a line naming its entry, and with debug output
 * enabled the same line is sent to the train's owner and to players near or riding the train.
 * <p><b>Entries are numbered from 1, as players number them.</b> The runtime stores the entry it is on from 0,
 * because that is an index into the entry list; the conversion happens once, on display.
 * <p><b>One line per state, per column.</b> A wait line is sent when a wait starts and again only when its
 * state changes; {@link #waiting} remembers what was last announced for each column.
 * <p><b>Columns say which.</b> Lines within an entry are lettered 1a, 1b, and when a schedule has more than
 * one column, a wait names its column.
 */
public final class ScheduleAnnouncer {

    /** Range, in blocks, around the lead rail position within which players hear the lines. */
    private static final double HEAR_RANGE = 64;

    private final SableScheduleRuntime runtime;
    /** Last state announced, per column, keyed by the condition id together with its current progress,
     *  so a new condition or a changed gauge is announced again. */
    private final Map<Integer, String> waiting = new HashMap<>();
    /** Lettered lines sent so far in the current entry: the first gets 'a', then 'b', up to 'z'. */
    private int half;

    /**
     * The runtime supplies the schedule, the current entry index, the train and the lead rail that
     * every line reads.
     */
    ScheduleAnnouncer(SableScheduleRuntime runtime) {
        this.runtime = runtime;
    }

    /** A fresh entry was entered. */
    public void reset() {
        // Letters start again at 'a', and the remembered wait states are dropped. The first wait
        // in the new entry is then announced even if it repeats the last entry's condition and
        // progress.
        half = 0;
        waiting.clear();
    }

    public void departing(ScheduleInstruction instruction) {
        whole("Departing toward " + target(instruction));
    }

    /** An instruction that acts rather than travels, such as a throttle change. */
    public void action(ScheduleInstruction instruction) {
        whole(actionText(instruction));
    }

    /** The train came to rest for a schedule. {@code stopped} picks "Parked" over "Reached the stop". */
    public void parked(String station, boolean stopped) {
        String at = station == null ? "" : " at " + station;
        whole((stopped ? "Parked" : "Reached the stop") + at);
    }

    /** Waiting starts, or its progress changed; a repeat of the last announced state is not sent again. */
    public void waiting(int column, int columns, ScheduleWaitCondition condition, String where, CompoundTag data) {
        // The progress is part of the key, so a changing threshold gauge produces a new line.
        String gauge = progressText(condition, data);
        // The key is the condition id with the gauge text appended. Going from ", 3/10 items" to
        // ", 4/10 items" changes the key, so a new line is sent.
        String spec = condition.getId() + gauge;
        if (spec.equals(waiting.get(column))) return;
        waiting.put(column, spec);
        String at = where == null ? "Parked" : "Parked at " + where;
        part(at + " until " + waitingText(condition) + gauge + suffix(column, columns));
    }

    /** This column waits while its cars are unloaded, so the condition cannot be checked yet. Sent once
     *  per spell, like the other wait lines. */
    public void waitingForBody(int column, int columns, ScheduleWaitCondition condition) {
        // The ":unloaded" tag keeps this spell's key apart from the normal wait key for the same
        // condition. Moving between the two states is therefore announced each time.
        String spec = condition.getId() + ":unloaded";
        if (spec.equals(waiting.get(column))) return;
        waiting.put(column, spec);
        part("Cars are unloaded, will check that " + waitingText(condition) + " once they load" + suffix(column, columns));
    }

    /** A column has met the condition it waited for. */
    public void met(int column, int columns, ScheduleWaitCondition condition, CompoundTag data) {
        // The column's state is forgotten, so a later wait in this column is announced even if it
        // has the same condition and progress.
        waiting.remove(column);
        part(metText(condition) + progressText(condition, data) + suffix(column, columns));
    }

    /** Progress of a cargo threshold as ", current/threshold unit [of item]"; empty for other conditions.
     *  A negative current amount is shown as 0. */
    private static String progressText(ScheduleWaitCondition condition, CompoundTag data) {
        if (!(condition instanceof CargoThresholdCondition cargo)) return "";
        // A negative current amount is shown as 0, never as a minus sign.
        int walked = Math.max(0, cargo.currentAmount(data));
        // Fluids always read in buckets. For items, a measure of 1 reads as stacks and any other
        // value as items.
        String what = cargo instanceof FluidThresholdCondition ? "buckets"
                : cargo.getMeasure() == 1 ? "stacks" : "items";
        String line = ", " + walked + "/" + cargo.getThreshold() + " " + what;
        ItemStack named = cargo.getItem(0);
        // An empty filter stack adds no " of ..." part.
        return named.isEmpty() ? line : line + " of " + cargoName(cargo, named);
    }

    /** The filter's display name; for fluids the trailing " Bucket" is dropped, since the unit already
     *  says buckets. */
    private static String cargoName(CargoThresholdCondition cargo, ItemStack named) {
        String name = named.getHoverName().getString();
        // For example, a fluid filter named "Water Bucket" becomes "Water". An item filter keeps
        // its full name.
        return cargo instanceof FluidThresholdCondition && name.endsWith(" Bucket")
                ? name.substring(0, name.length() - " Bucket".length()) : name;
    }

    public void complete() {
        whole("Schedule complete");
    }

    /** A free-form line, sent and logged like the rest. */
    public void line(Component text) {
        send("", text);
    }

    /** A line that speaks for the entry as a whole, with no letter. */
    private void whole(String text) {
        send("", Component.literal(text));
    }

    /** The next lettered part of the current entry. */
    private void part(String text) {
        send(letter(), Component.literal(text));
    }

    private String letter() {
        // Each call advances half. From the 26th lettered line on, every line gets 'z', while half
        // keeps counting.
        return String.valueOf((char) ('a' + Math.min(half++, 25)));
    }

    /** Logs the line, and with debug output enabled sends it to every player who {@link #hears} the train. */
    private void send(String prefix, Component body) {
        // Without a schedule the total reads 0, so the line shows something like "Entry 1/0".
        int entries = runtime.schedule == null ? 0 : runtime.schedule.entries.size();
        SableTrain train = runtime.train();
        String ghost = train != null && train.isGhost() ? "{UNLOADED} " : "";
        // For example, currentEntry 2, prefix "b" and 5 entries give "[loco] Entry 3b/5: ...".
        // "{UNLOADED} " is added while the train is a ghost.
        Component message = Component.literal("[loco] " + ghost + "Entry " + (runtime.currentEntry + 1) + prefix + "/" + entries + ": ")
                .append(body);
        // Logging happens before any check, so every line reaches the log even with debug output
        // off or no train.
        LoconauticsConstants.LOGGER.info(message.getString());

        if (!DiagnosticsConfig.debugOutput() || train == null || train.level() == null
                || train.level().getServer() == null) return;
        // A trackless train has no lead rail to measure range from.
        Vec3 fallback = train.isTrackless() ? null
                : runtime.leadRail().leadingPos();
        for (ServerPlayer player : train.level().getServer().getPlayerList().getPlayers())
            if (hears(player, train, fallback)) player.sendSystemMessage(message);
    }

    /** The owner always hears; other players in the same level hear within {@link #HEAR_RANGE} of the
     *  lead rail position, or while riding one of the consist's cars. */
    private static boolean hears(ServerPlayer player, SableTrain train, @Nullable Vec3 fallback) {
        // The owner hears from any distance and any level.
        if (player.getUUID().equals(train.owner())) return true;
        if (player.level() != train.level()) return false;
        // Squared distances are compared: 64 blocks means 4096.
        return (fallback != null && player.distanceToSqr(fallback) <= HEAR_RANGE * HEAR_RANGE)
                || rides(player, train);
    }

    /** Whether the player's vehicle stands inside the plot of one of the consist's sub-levels. */
    private static boolean rides(ServerPlayer player, SableTrain train) {
        Entity vehicle = player.getVehicle();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        // A player without a vehicle is not riding and never hears this way.
        if (vehicle == null || container == null || train.car() == null) return false;
        // The cache is copied into a new set, so adding the lead car's own sub-level never touches
        // the cache and duplicates collapse.
        Set<UUID> consist = new HashSet<>(train.consistCache());
        if (train.car().subLevelId() != null) consist.add(train.car().subLevelId());
        BlockPos at = vehicle.blockPosition();
        for (UUID car : consist) {
            // Sub-levels that are missing or removed are skipped.
            if (!(container.getSubLevel(car) instanceof ServerSubLevel sub) || sub.isRemoved()) continue;
            // The test uses the vehicle's block position, not the player's own.
            if (sub.getPlot().getBoundingBox().contains(at.getX(), at.getY(), at.getZ())) return true;
        }
        return false;
    }

    /** Names a column only when there is more than one to name. */
    private static String suffix(int column, int columns) {
        // Columns are counted from 0 internally and shown from 1: column 0 of 2 reads " (column
        // 1)".
        return columns <= 1 ? "" : " (column " + (column + 1) + ")";
    }

    private static String target(ScheduleInstruction instruction) {
        if (instruction instanceof DestinationInstruction destination) return destination.getFilter();
        // Fetch and deliver name no station of their own, so they are described instead.
        if (instruction instanceof FetchPackagesInstruction fetch)
            return "a postbox holding packages for \"" + fetch.getFilter() + "\"";
        if (instruction instanceof DeliverPackagesInstruction) return "the stop that takes its packages";
        // Other instructions fall back to the path of their id, such as "my_instruction".
        return instruction.getId().getPath();
    }

    private static String actionText(ScheduleInstruction instruction) {
        if (instruction instanceof ChangeThrottleInstruction throttle)
            return "Throttle set to " + Math.round(throttle.getThrottle() * 100) + " percent";
        return instruction.getId().getPath().replace('_', ' ');
    }

    private static String waitingText(ScheduleWaitCondition condition) {
        return switch (condition.getId().getPath()) {
            case "delay" -> "the delay runs out";
            case "time_of_day" -> "the time of day comes round";
            case "item_threshold" -> "the item threshold is met";
            case "fluid_threshold" -> "the fluid threshold is met";
            case "redstone_link" -> "the redstone link fires";
            case "player_count" -> "the player count is met";
            case "idle" -> "the cargo stops moving";
            case "unloaded" -> "the station chunk unloads";
            case "powered" -> "the station block is powered";
            // Unknown ids are spelled out: "my_cond" becomes "my cond is met".
            default -> condition.getId().getPath().replace('_', ' ') + " is met";
        };
    }

    private static String metText(ScheduleWaitCondition condition) {
        return switch (condition.getId().getPath()) {
            case "delay" -> "Delay finished";
            case "time_of_day" -> "Time of day reached";
            case "item_threshold" -> "Item threshold met";
            case "fluid_threshold" -> "Fluid threshold met";
            case "redstone_link" -> "Redstone link fired";
            case "player_count" -> "Player count met";
            case "idle" -> "Cargo idle";
            case "unloaded" -> "Station chunk unloaded";
            case "powered" -> "Station block powered";
            // Unknown ids are spelled out and capitalised: "my_cond" becomes "My cond met".
            default -> capitalize(condition.getId().getPath().replace('_', ' ')) + " met";
        };
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
