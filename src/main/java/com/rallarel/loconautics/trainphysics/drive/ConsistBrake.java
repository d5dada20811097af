package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.compat.computercraft.CcControl;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * The brake a car receives from the rest of its consist. Offered only while
 * some member of the consist is stopped at a station or held by its
 * schedule, and never while any member is pulling.
 *
 * Also reports whether any member is holding.
 */
public final class ConsistBrake {

    /** The brake deceleration offered to a car, and whether its consist is holding. */
    public record Demand(double decel, boolean hold) {}

    public static final Demand NONE = new Demand(0.0, false);

    private ConsistBrake() {}

    public static Demand demandFor(SableTrain train) {
        ServerLevel level = train.level();
        UUID myId = train.car() == null ? null : train.car().subLevelId();
        if (level == null || myId == null) return NONE;
        Set<UUID> consist = TrainConsist.connectedThisTick(level, myId);
        // A car with no consist partners gets no brake.
        if (consist.size() <= 1) return NONE;
        double strongest = 0;
        boolean hold = false;
        for (UUID id : consist) {
            SableTrain other = SableTrainRegistry.bySubLevel(id);
            if (other == null) continue;
            // Any pulling member cancels the demand for the whole consist, even after a holding
            // member was already found.
            if (pulling(other)) return NONE;
            // Members neither stopped at a station nor schedule-held contribute nothing.
            if (other.stationState() != SableTrain.StationState.STOPPED && !other.scheduleHold()) continue;
            hold = true;
            // The deceleration is the fixed value 60 whenever any member holds.
            strongest = 60.0;
        }
        // Hold and strongest are set together, so this is NONE exactly when no member holds.
        return strongest <= 0 && !hold ? NONE : new Demand(strongest, hold);
    }

    /** Whether a car is departing, driven by a computer, or under power from its controller. */
    private static boolean pulling(SableTrain train) {
        if (train.stationState() == SableTrain.StationState.DEPARTING
            || CcControl.isDriving(train.id())) return true;
        AnalogControllerBlockEntity drive = SableTrainDriver.controllerIn(train);
        if (drive == null) return false;
        return drive.isForwardHeld() || drive.isReverseHeld()
            || (drive.isScheduleControlled() && drive.getCurrentPower() != 0);
    }
}
