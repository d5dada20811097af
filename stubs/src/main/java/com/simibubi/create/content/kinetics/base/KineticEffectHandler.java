// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticEffectHandler.
package com.simibubi.create.content.kinetics.base;

/** Visual effects of a kinetic block; there is no client here, so they only count requests. */
public class KineticEffectHandler {
    protected final KineticBlockEntity kte;
    int overStressedTime;
    int indicatorsQueued;

    public KineticEffectHandler(KineticBlockEntity kte) {
        this.kte = kte;
    }

    public void tick() {
        if (overStressedTime > 0)
            overStressedTime--;
    }

    public void queueRotationIndicators() {
        indicatorsQueued++;
    }

    public void spawnRotationIndicators() {
        indicatorsQueued = 0;
    }

    public void triggerOverStressedEffect() {
        overStressedTime = 20;
    }
}
