/*
 * SafetyValveHissClient creates this sound, and every sound tick it reads the valve again. It
 * stops for good once the block entity is removed, stops venting or closes fully; otherwise it
 * recomputes volume, pitch and position.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import com.rallarel.loconautics.registry.LoconauticsSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Loops while the valve vents. Volume and pitch track the opening: quiet up to half-open,
 * then rising to full volume at full open.
 */
@OnlyIn(Dist.CLIENT)
public class SafetyValveHissInstance extends AbstractTickableSoundInstance {

    private static final float HALF_OPEN = 0.5f;
    private static final float QUIET = 0.2f;
    private static final float LOUD = 1.0f;
    private static final float LOW_PITCH = 0.9f;
    private static final float HIGH_PITCH = 1.05f;

    private final SafetyValveBlockEntity valve;

    public SafetyValveHissInstance(SafetyValveBlockEntity valve) {
        // Uses an unseeded random, so each new hiss picks its own variation.
        super(LoconauticsSounds.SAFETY_VALVE_HISS.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.valve = valve;
        this.looping = true;
        this.delay = 0;
        // Kept near silent until the first tick computes the real volume from the opening; place()
        // sets the starting position at the mouth.
        this.volume = 0.0001f;
        place();
    }

    public void tick() {
        // Any of the three conditions ends this instance; SafetyValveHissClient starts a new one
        // if venting resumes.
        if (valve.isRemoved() || !valve.isVenting() || valve.opening() <= 0f) {
            stop();
            return;
        }
        float opening = valve.opening();
        // Piecewise linear: openings 0, 0.25, 0.5, 0.75 and 1 give volumes 0, 0.1, 0.2, 0.6 and
        // 1.0, so the upper half of the travel carries most of the rise.
        this.volume = opening < HALF_OPEN
            ? QUIET * (opening / HALF_OPEN)
            : QUIET + (LOUD - QUIET) * ((opening - HALF_OPEN) / HALF_OPEN);
        // Linear from 0.9 when closed to 1.05 when fully open; opening 0.5 gives 0.975.
        this.pitch = LOW_PITCH + (HIGH_PITCH - LOW_PITCH) * opening;
        // Re-placed every tick so the sound follows a moving sub-level.
        place();
    }

    private void place() {
        Vec3 at = valve.hissPosition();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }
}
