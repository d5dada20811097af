/*
 * Turns train events into chat notices and keeps them from repeating. Every public method picks a
 * translation key and goes out through one of two paths: tell, which throttles by a timestamp per
 * key, or send, which always delivers. Flag-gated notices first check and flip a field of the
 * train's Told record. All per-train state sits in TOLD and is created on first use by told. send
 * adds the gold name prefix and colours the message, then delivers it to the car's riders and the
 * online owner.
 */
package com.rallarel.loconautics.common.train;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Status notices for a train's crew: its owner, wherever they are, and the players riding the
 * car. Each notice is one chat line, a gold "Train name:" followed by the message in green for
 * good news and orange for trouble.
 *
 * <p>Callers may report a state every tick; each notice is de-duplicated here. Paired notices
 * (failed and successful navigation, a partial derail and the rerail, blocked and unblocked) are
 * sent only when the state changes, and any other notice is not repeated within
 * {@link #REPEAT_TICKS} of the same one.
 */
public final class TrainStatusChat {
    /** Colour of good news. */
    private static final int GOOD = 0xD5ECC2;
    /** Colour of trouble. */
    private static final int BAD = 0xFFD3B4;

    /** Game ticks before the same notice may be sent again: five minutes. */
    private static final long REPEAT_TICKS = 6000;

    /**
     * What each train was told. Weak keys drop the entry with the train object, so a train that
     * is removed and built again starts with a clean slate.
     */
    private static final Map<SableTrain, Told> TOLD = new WeakHashMap<>();

    private TrainStatusChat() {
    }

    /** The state behind one train's notices. */
    private static final class Told {
        /** Game tick each notice key was last sent at. */
        final Map<String, Long> sent = new HashMap<>();
        /** A failed navigation was reported and no success since. */
        boolean navigationFailed;
        /** A partial derail was reported and the bogeys are not all back yet. */
        boolean partlyDerailed;
        /** What the train was last reported blocked by; null while it is not blocked. */
        @Nullable String blocker;
    }

    // ── derailing ───────────────────────────────────────────────────────────

    /** The train left the rails; {@code reasonKey} is a {@code DerailReason} status key. */
    public static void derailed(SableTrain train, String reasonKey) {
        // The partial flag is cleared, so a later partial derail is told again and
        // clearPartialDerail stays silent until then.
        told(train).partlyDerailed = false;
        tell(train, "derailed." + reasonKey, false, translate("train.status.derailed." + reasonKey));
    }

    /** The whole train was put back on the rails. */
    public static void backOnTrack(SableTrain train) {
        // Clears the partial flag as well, so after this full rerail notice clearPartialDerail
        // sends no second one.
        told(train).partlyDerailed = false;
        tell(train, "back_on_track", true, translate("train.status.back_on_track"));
    }

    /** A bogey left the rails while the car still rides on the others. Told once until cleared. */
    public static void partialDerail(SableTrain train) {
        Told told = told(train);
        // This flag, not the repeat timer, stops repeats: send is called directly, so REPEAT_TICKS
        // does not apply.
        if (told.partlyDerailed) return;
        told.partlyDerailed = true;
        send(train, false, translate("train.status.partial_derail"));
    }

    /** Every bogey is back on the rails after a partial derail; silent if none was reported. */
    public static void clearPartialDerail(SableTrain train) {
        Told told = told(train);
        if (!told.partlyDerailed) return;
        told.partlyDerailed = false;
        send(train, true, translate("train.status.back_on_track"));
    }

    /** The couplings are under a stress that would have derailed a bogey. */
    public static void highStress(SableTrain train) {
        tell(train, "coupling_stress", false, translate("train.status.coupling_stress"));
    }

    /** The train could not be rerailed, its load leans too far to one side. */
    public static void tooLopsided(SableTrain train) {
        tell(train, "too_lopsided", false, translate("train.status.too_lopsided"));
    }

    // ── collisions and blocking ─────────────────────────────────────────────

    /** The train ran into another one. */
    public static void crashWith(SableTrain train, SableTrain other) {
        // The other train's id is part of the key, so collisions with different trains are
        // throttled separately.
        tell(train, "collision_with." + other.id(), false,
                translate("train.status.collision_with", nameOf(other)));
    }

    /** The train waits because another train is in its way; told when the blocker changes. */
    public static void blockedBy(SableTrain train, @Nullable SableTrain other) {
        // An unknown blocker has nothing to name, and the state is left as it was.
        if (other == null) return;
        // The "train:" prefix keeps a train blocker apart from the "blocks" marker that
        // blockedByBlocks records.
        String blocker = "train:" + other.id();
        // A change of blocker passes this gate, but tell still throttles per train id. Example:
        // blocked by A (told), then by B (told), then by A again within five minutes: the blocker
        // is recorded, but nothing is sent.
        if (!block(train, blocker)) return;
        tell(train, "blocked_by." + other.id(), false, translate("train.status.blocked_by", nameOf(other)));
    }

    /**
     * The train waits because blocks are in its way. Told once while blocked by blocks, naming
     * the first block found; a different block in the way later does not tell again.
     */
    public static void blockedByBlocks(SableTrain train, BlockPos pos) {
        // A train blocker recorded before is replaced by "blocks", so going from a train to blocks
        // is told. The key holds no position, so all block stops share one repeat window.
        if (!block(train, "blocks")) return;
        tell(train, "blocked_by_blocks", false,
                translate("train.status.blocked_by_blocks", pos.getX(), pos.getY(), pos.getZ()));
    }

    /** Nothing is in the way any more. Silent; the next block is told again. */
    public static void unblocked(SableTrain train) {
        // With the blocker cleared, the next block call passes for any blocker, though tell's
        // timestamps still throttle repeats.
        told(train).blocker = null;
    }

    // ── navigation ──────────────────────────────────────────────────────────

    /** A schedule was put on the train: any earlier navigation failure is forgotten, silently. */
    public static void newSchedule(SableTrain train) {
        // A failure on the new schedule is then told even if the old schedule had already failed,
        // and no success notice is sent for the reset.
        told(train).navigationFailed = false;
    }

    /** No path leads to the next destination. Told once until a navigation succeeds. */
    public static void failedNavigation(SableTrain train) {
        // Both failure kinds share one flag: after a no-path notice, a no-match notice stays
        // silent until a success or a new schedule.
        if (!failNavigation(train)) return;
        send(train, false, translate("train.status.no_path"));
    }

    /** No station matches the destination filter. Told once until a navigation succeeds. */
    public static void failedNavigationNoTarget(SableTrain train, String filter) {
        if (!failNavigation(train)) return;
        send(train, false, translate("train.status.no_match", filter));
    }

    /** The train found its way again after a failure; silent when nothing had failed. */
    public static void successfulNavigation(SableTrain train) {
        Told told = told(train);
        // Without an earlier failure this returns at once, so routine successes send nothing.
        if (!told.navigationFailed) return;
        told.navigationFailed = false;
        send(train, true, translate("train.status.navigation_success"));
    }

    /** A driver took the controls, so the schedule waits. */
    public static void manualControls(SableTrain train) {
        tell(train, "paused_for_manual", true, translate("train.status.paused_for_manual"));
    }

    /** The schedule holds the train for the given reason. Sent every time; the caller de-duplicates. */
    public static void cannotContinue(SableTrain train, Component reason) {
        send(train, false, translate("train.status.cannot_continue", reason));
    }

    /** The train cannot go on for the given reason; the same reason is not repeated soon after. */
    public static void cannotContinueOnce(SableTrain train, Component reason) {
        // The key uses the reason's plain text, so two reasons that read the same share one
        // throttle.
        tell(train, "cannot_continue." + reason.getString(), false,
                translate("train.status.cannot_continue", reason));
    }

    // ── maneuvers and turntables ────────────────────────────────────────────

    /** A shunting maneuver began. */
    public static void maneuverStarted(SableTrain train) {
        tell(train, "maneuver_started", true, translate("train.status.maneuver_started"));
    }

    /** The shunting maneuver is done. */
    public static void maneuverEnded(SableTrain train) {
        tell(train, "maneuver_ended", true, translate("train.status.maneuver_ended"));
    }

    /**
     * The maneuver found no way to the requested destination; {@code why} explains it when
     * known. The caller tells this once per dead end.
     */
    public static void maneuverDeadEnd(SableTrain train, String requested, @Nullable Component why) {
        MutableComponent line = translate("train.status.maneuver_dead_end", requested);
        // why is appended as a child of the same line, so it takes the colour that send gives the
        // line unless it has a colour of its own.
        if (why != null) line.append(Component.literal(" ")).append(why);
        send(train, false, line);
    }

    /** The train is longer than the turntable plate it should turn on. */
    public static void turntableOverhang(SableTrain train) {
        tell(train, "turntable_overhang", false, translate("train.status.turntable_overhang"));
    }

    /** The turntable the train waits on has no power. */
    public static void turntableNoPower(SableTrain train) {
        tell(train, "turntable_no_power", false, translate("train.status.turntable_no_power"));
    }

    /** The turntable finished turning the train. */
    public static void turntableReady(SableTrain train) {
        tell(train, "turntable_ready", true, translate("train.status.turntable_ready"));
    }

    // ── train mail ──────────────────────────────────────────────────────────

    /** A package on board has an address no station matches. */
    public static void failedPackageNoTarget(SableTrain train, String address) {
        // The address is in the key, so each unmatched address is throttled on its own.
        tell(train, "no_package_target." + address, false, translate("train.status.no_package_target", address));
    }

    /** A postal station cannot be reached from where the train runs. */
    public static void postalUnreachable(SableTrain train, String station) {
        // The same applies per station name.
        tell(train, "postal_unreachable." + station, false, translate("train.status.postal_unreachable", station));
    }

    // ── where the train is ──────────────────────────────────────────────────

    /** World position of the train's car body, or null when the body is not loaded. */
    @Nullable
    public static Vector3d bodyPosition(SableTrain train) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        return sub == null ? null : SubLevelData.position(sub);
    }

    // ── sending ─────────────────────────────────────────────────────────────

    private static Told told(SableTrain train) {
        // Every path through this class gets its record here; the weak key lets the record go once
        // the train object is gone.
        return TOLD.computeIfAbsent(train, t -> new Told());
    }

    /** Marks the navigation failed; false when it already was, so nothing is told twice. */
    private static boolean failNavigation(SableTrain train) {
        Told told = told(train);
        if (told.navigationFailed) return false;
        told.navigationFailed = true;
        return true;
    }

    /** Records the blocker; false when it is the one already reported. */
    private static boolean block(SableTrain train, String blocker) {
        Told told = told(train);
        if (blocker.equals(told.blocker)) return false;
        told.blocker = blocker;
        return true;
    }

    /** Sends the notice unless the same key went out within {@link #REPEAT_TICKS}. */
    private static void tell(SableTrain train, String key, boolean good, MutableComponent line) {
        ServerLevel level = train.level();
        // Without a level there is no game time, so the notice is dropped and no timestamp is
        // stored.
        if (level == null) return;
        long now = level.getGameTime();
        Long last = told(train).sent.get(key);
        // Example: a key sent at tick 1000 stays silent through tick 6999 and goes out again at
        // tick 7000, when now - last reaches 6000.
        if (last != null && now - last < REPEAT_TICKS) return;
        // The timestamp is stored before sending, so it counts even if send then finds no server
        // and delivers nothing.
        told(train).sent.put(key, now);
        send(train, good, line);
    }

    /** One chat line to the owner, when online, and to every player riding the car. */
    private static void send(SableTrain train, boolean good, MutableComponent line) {
        ServerLevel level = train.level();
        MinecraftServer server = level == null ? null : level.getServer();
        // With no level or server there is no one to reach, so the notice is dropped.
        if (server == null) return;
        // The message is built once, and the same component goes to every recipient; the train's
        // name is the argument of the prefix.
        Component message = translate("train.status", nameOf(train)).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" "))
                .append(line.withStyle(style -> style.withColor(good ? GOOD : BAD)));
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        // When no car body is loaded the crew starts as a fresh list, so the owner can still be
        // added.
        List<ServerPlayer> crew = sub == null ? new ArrayList<>() : TrainAdvancements.riders(sub);
        // PlayerList.getPlayer gives null for an owner who is not online, so that owner is
        // skipped.
        ServerPlayer owner = train.owner() == null ? null : server.getPlayerList().getPlayer(train.owner());
        // The contains check keeps an owner who also rides the car from getting the line twice.
        if (owner != null && !crew.contains(owner)) crew.add(owner);
        for (ServerPlayer player : crew) {
            player.sendSystemMessage(message);
        }
    }

    private static MutableComponent translate(String key, Object... args) {
        return LoconauticsLang.translate(key, args).component();
    }

    private static String nameOf(SableTrain train) {
        return SableTrainSpawner.trainName(train.level(), train);
    }
}
