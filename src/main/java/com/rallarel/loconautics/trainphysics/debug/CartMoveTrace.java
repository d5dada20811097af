/*
 * Writes one trace line per ghost car step: the train's short id, the step distance, the train's
 * speed and the car's rail cursor. Nothing is written when the trace channel's info level is off
 * or the step is shorter than a millionth of a block.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;

import org.joml.Vector3d;

/**
 * Traces each step a ghost car is moved along its rail, on the trace channel: the distance and
 * where its rail cursor ends up.
 */
public final class CartMoveTrace {
    private CartMoveTrace() {}

    /** One ghost step of {@code ds} blocks. Standing cars are not logged. */
    public static void step(SableTrain train, double ds) {
        // The enable check comes before the rail cursor lookup, so a disabled trace costs only
        // these two tests.
        if (Math.abs(ds) < 1.0e-6 || !LoconauticsConstants.TRACE.isInfoEnabled()) return;
        // A train with no car, or a car with no rail cursor, is logged as off rail.
        Vector3d at = train.car() == null ? null : TrainResidency.railCursor(train.car());
        LoconauticsConstants.TRACE.info("[cartmove] car {} ds {} speed {} at {}", LogFormat.shortId(train.id()),
                LogFormat.f(ds), LogFormat.f(train.speed()),
                at == null ? "off rail" : LogFormat.f(at.x) + " " + LogFormat.f(at.y) + " " + LogFormat.f(at.z));
    }
}
