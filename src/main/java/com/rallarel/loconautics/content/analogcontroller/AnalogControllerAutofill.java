package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * One-click config: find a transmission, an axle and a boiler bogey on the
 * controller's sub-level and write their frequency pairs onto this
 * controller's ghost slots.
 *
 * <p>Slot layout: forward 0–1, backward 2–3, left 4–5, right 6–7.
 *
 * <ul>
 *   <li>No transmission → boiler bogey's throttle links as a fallback source.</li>
 *   <li>No axle → boiler bogey's steer links as a fallback source.</li>
 *   <li>Transmission speed/dir, axle left/right take precedence when present
 *       on the same sub-level.</li>
 * </ul>
 *
 * <p>Only pairs that carry at least one frequency get written — a partial match
 * (e.g. only an axle on the cart) still fills in the channels you can recover,
 * leaving the rest of the ghost row untouched.
 */
public final class AnalogControllerAutofill {

    private static final String KEY = "gui.loconautics.analog_controller.autofill";

    /** Ghost slot indices in the controller UI. Pairs are (first, second). */
    private static final int F_FIRST = 0, F_SECOND = 1, B_FIRST = 2, B_SECOND = 3,
            L_FIRST = 4, L_SECOND = 5, R_FIRST = 6, R_SECOND = 7;

    private AnalogControllerAutofill() {}

    /**
     * Find suitable frequency sources on the controller's sub-level and write
     * their freq pairs into {@code ghost} slots. {@code player} receives a
     * status line.
     */
    public static void run(ServerPlayer player, AnalogControllerBlockEntity be,
                           ItemStackHandler ghost) {
        BlockPos pos = be.getBlockPos();
        // Autofill needs a server level, a position that TrainActorControls counts as on a train,
        // and a containing ServerSubLevel; if any check fails, the player gets only the not_train
        // message and no slot changes.
        if (!(be.getLevel() instanceof ServerLevel level)
                || !TrainActorControls.onTrain(level, pos)
                || !(Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel sub)) {
            tell(player, Component.translatable(KEY + ".not_train"));
            return;
        }
        // Axles come only from BearingAxleValidity.valid, while transmissions and bogeys come from
        // every block entity of that type on the sub-level.
        Optional<BearingAxleBlockEntity> axle = firstWithFrequency(BearingAxleValidity.valid(sub),
                axleFrequencies());
        Optional<TransmissionBlockEntity> trans = firstWithFrequency(
                SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class),
                transmissionFrequencies());
        Optional<BoilerBogeyBlockEntity> tb = firstWithFrequency(
                SubLevelBlocks.findAll(sub, BoilerBogeyBlockEntity.class),
                boilerBogeyFrequencies());
        // Keep ghost filling simple: fill found channels and report if anything found.
        int written = 0;
        // One bogey serves both fallbacks. It was chosen for having any of its eight frequencies,
        // so its throttle pairs may be blank even when another bogey has throttle pairs.
        if (trans.isEmpty() && tb.isPresent()) {
            BoilerBogeyBlockEntity b = tb.get();
            written += fill(ghost, F_FIRST, F_SECOND, b.throttleLinks().getFirstFreqA(), b.throttleLinks().getFirstFreqB());
            written += fill(ghost, B_FIRST, B_SECOND, b.throttleLinks().getSecondFreqA(), b.throttleLinks().getSecondFreqB());
        }
        if (axle.isEmpty() && tb.isPresent()) {
            BoilerBogeyBlockEntity b = tb.get();
            written += fill(ghost, L_FIRST, L_SECOND, b.steerLinks().getFirstFreqA(), b.steerLinks().getFirstFreqB());
            written += fill(ghost, R_FIRST, R_SECOND, b.steerLinks().getSecondFreqA(), b.steerLinks().getSecondFreqB());
        }
        // Each channel group has either the fallback or the primary source, never both, so written
        // counts at most four pairs.
        if (trans.isPresent()) {
            TransmissionBlockEntity t = trans.get();
            written += fill(ghost, F_FIRST, F_SECOND, t.getSpeedFreqFirst(), t.getSpeedFreqSecond());
            written += fill(ghost, B_FIRST, B_SECOND, t.getDirFreqFirst(), t.getDirFreqSecond());
        }
        if (axle.isPresent()) {
            BearingAxleBlockEntity a = axle.get();
            written += fill(ghost, L_FIRST, L_SECOND, a.getLeftFreqFirst(), a.getLeftFreqSecond());
            written += fill(ghost, R_FIRST, R_SECOND, a.getRightFreqFirst(), a.getRightFreqSecond());
        }
        // written counts pairs, not slots; an axle with only left frequencies reports 1.
        if (written == 0) {
            tell(player, Component.translatable(KEY + ".none"));
        } else {
            tell(player, Component.translatable(KEY + ".done", written));
        }
    }

    /** First-by-BlockPos candidate that carries frequency data. */
    private static <T extends BlockEntity> Optional<T> firstWithFrequency(
            List<T> found, Predicate<T> carries) {
        // Sorting before filtering makes the pick independent of list order; ties break by packed
        // BlockPos.asLong, not by distance to the controller.
        return found.stream()
                .sorted(Comparator.comparingLong(be -> be.getBlockPos().asLong()))
                .filter(carries)
                .findFirst();
    }

    private static Predicate<BearingAxleBlockEntity> axleFrequencies() {
        return a -> !a.getLeftFreqFirst().isEmpty() || !a.getLeftFreqSecond().isEmpty()
                || !a.getRightFreqFirst().isEmpty() || !a.getRightFreqSecond().isEmpty();
    }

    private static Predicate<BoilerBogeyBlockEntity> boilerBogeyFrequencies() {
        return b -> !b.throttleLinks().getFirstFreqA().isEmpty()
                || !b.throttleLinks().getFirstFreqB().isEmpty()
                || !b.throttleLinks().getSecondFreqA().isEmpty()
                || !b.throttleLinks().getSecondFreqB().isEmpty()
                || !b.steerLinks().getFirstFreqA().isEmpty()
                || !b.steerLinks().getFirstFreqB().isEmpty()
                || !b.steerLinks().getSecondFreqA().isEmpty()
                || !b.steerLinks().getSecondFreqB().isEmpty();
    }

    private static Predicate<TransmissionBlockEntity> transmissionFrequencies() {
        return t -> !t.getSpeedFreqFirst().isEmpty() || !t.getSpeedFreqSecond().isEmpty()
                || !t.getDirFreqFirst().isEmpty() || !t.getDirFreqSecond().isEmpty();
    }

    /** Writes two freq stacks into {@code a} and {@code b} slots. Skips all
     *  if both are blank; returns 0 or 1 for "one pair filled". */
    private static int fill(ItemStackHandler ghost, int a, int b, ItemStack fa, ItemStack fb) {
        // A pair is skipped only when both sides are blank. If one side is blank, that blank stack
        // is still written and clears the slot's old content.
        if (fa.isEmpty() && fb.isEmpty()) return 0;
        // The stacks are copied so the ghost inventory never holds the same ItemStack instance as
        // the source block entity.
        ghost.setStackInSlot(a, fa.copy());
        ghost.setStackInSlot(b, fb.copy());
        return 1;
    }

    private static void tell(Player p, Component c) {
        // true shows the message in the action bar rather than in chat.
        p.displayClientMessage(c, true);
    }
}
