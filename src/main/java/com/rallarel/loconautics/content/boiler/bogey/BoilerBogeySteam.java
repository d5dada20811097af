package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.content.smokestack.SmokestackExhaust;
import com.simibubi.create.AllSoundEvents;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Client-side steam release sound played when a boiler bogey comes to a stop after running. */
public final class BoilerBogeySteam {
    /** Volume scale of a release at full accumulated steam. */
    private static final float RELEASE_VOLUME = 0.9f;
    /** Cap on the accumulated steam. */
    private static final float MAX_STEAM_SPENT = 10.0f;
    /** Steam accumulated while the wheels turn. */
    private float steamSpent;

    /**
     * Accumulates steam while the wheels move; once they stop, releases it with a sound if enough built
     * up, then resets.
     */
    public void tick(Level level, BlockPos pos) {
        double wheel = SmokestackExhaust.wheelSpeed(pos);
        if (SmokestackExhaust.isMoving(wheel)) {
            // Grows with wheel speed, at most 0.5 per tick.
            steamSpent = Math.min(steamSpent + (float) Math.min(0.5, wheel / 10d), MAX_STEAM_SPENT);
            return;
        }
        // Runs that built up 1 or less stop silently; the counter resets either way.
        if (steamSpent > 1.0f) {
            release(level, Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos)));
        }
        steamSpent = 0;
    }

    private void release(Level level, Vec3 at) {
        // Volume scales with the steam accumulated.
        float f = steamSpent / MAX_STEAM_SPENT * RELEASE_VOLUME;
        level.playLocalSound(at.x, at.y, at.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL, 0.25f * f, 0.78f, false);
        AllSoundEvents.STEAM.playAt(level, at, 0.75f * f, 0.5f, false);
    }
}
