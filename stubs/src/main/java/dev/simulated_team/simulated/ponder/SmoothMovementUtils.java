// Stand-in for Simulated: dev.simulated_team.simulated.ponder.SmoothMovementUtils, easing curves for ponder motion.
package dev.simulated_team.simulated.ponder;

import java.util.function.DoubleUnaryOperator;

public final class SmoothMovementUtils {
    private SmoothMovementUtils() {
    }

    /** Up and back down over the motion: 4t(1 - t), 0 at both ends and 1 halfway. */
    public static DoubleUnaryOperator quadraticJump() {
        return t -> 4 * t * (1 - t);
    }
}
