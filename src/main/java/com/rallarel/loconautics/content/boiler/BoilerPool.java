package com.rallarel.loconautics.content.boiler;

/**
 * The boiler's steam budget for one step: bogeys draw their demand unless it
 * exceeds the whole budget, in which case they draw nothing.
 */
public record BoilerPool(float max, float bogeyDemand, float outputUsed) {

    public float bogeyDraw() {
        return bogeysOverdrawn() ? 0f : bogeyDemand;
    }

    public float remainder() {
        // With max 10 and demand 12, bogeys draw 0 and the remainder is 10. Outputs are not
        // deducted here.
        return Math.max(0f, max - bogeyDraw());
    }

    /** Total steam used by bogeys and outputs. */
    public float used() {
        return bogeyDraw() + outputUsed;
    }

    public float usedFraction() {
        // A budget of zero or less reports 0, and overuse is clamped to 1.
        return max <= 0 ? 0 : Math.min(1f, used() / max);
    }

    public boolean bogeysOverdrawn() {
        return bogeyDemand > max;
    }
}
