// Stand-in for Minecraft client: net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The client's frame clock: it keeps the partial tick and the frame's length in ticks. */
    class Timer implements DeltaTracker {
        /**
         * Nothing in this stub advances these, so both stay 0; the game's timer updates them from
         * the clock each frame.
         */
        private float partialTick;
        private float realtimeDeltaTicks;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return realtimeDeltaTicks;
        }
    }
}
