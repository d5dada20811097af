// Stand-in for Catnip: net.createmod.catnip.animation.LerpedFloat, a value that chases a target each tick.
package net.createmod.catnip.animation;

import net.createmod.catnip.math.AngleHelper;

public class LerpedFloat {
    private final boolean angular;
    private float previousValue;
    private float value;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaseFunction;

    private LerpedFloat(boolean angular) {
        this.angular = angular;
    }

    public static LerpedFloat linear() {
        return new LerpedFloat(false);
    }

    public static LerpedFloat angular() {
        return new LerpedFloat(true);
    }

    public LerpedFloat startWithValue(double value) {
        this.previousValue = this.value = this.chaseTarget = (float) value;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser function) {
        this.chaseTarget = angular ? value + AngleHelper.getShortestAngleDiff(value, target) : (float) target;
        this.chaseSpeed = (float) speed;
        this.chaseFunction = function;
        return this;
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    public void tickChaser() {
        previousValue = value;
        if (chaseFunction == null)
            return;
        if (Math.abs(chaseTarget - value) < 1 / 1024f) {
            value = chaseTarget;
            return;
        }
        value = chaseFunction.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        if (angular)
            return AngleHelper.angleLerp(partialTicks, previousValue, value);
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public boolean settled() {
        return Math.abs(chaseTarget - value) < 1 / 1024f && Math.abs(previousValue - value) < 1 / 1024f;
    }

    @FunctionalInterface
    public interface Chaser {
        Chaser LINEAR = (current, speed, target) -> (float) (current + Math.max(-speed, Math.min(speed, target - current)));
        Chaser EXP = exp(Double.MAX_VALUE);

        static Chaser exp(double maxEffectiveSpeed) {
            return (current, speed, target) -> (float) (current
                + Math.max(-maxEffectiveSpeed, Math.min(maxEffectiveSpeed, (target - current) * speed)));
        }

        float chase(double current, double speed, double target);
    }
}
