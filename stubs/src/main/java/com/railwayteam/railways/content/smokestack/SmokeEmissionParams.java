// Stand-in for Railways: com.railwayteam.railways.content.smokestack.SmokeEmissionParams, how a smokestack puffs.
package com.railwayteam.railways.content.smokestack;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmokeEmissionParams {
    /** How fast the smoke rises, in blocks a tick. */
    private final double rise;

    public SmokeEmissionParams(double rise) {
        this.rise = rise;
    }

    /**
     * One puff at the stack's mouth, rising at this stack's speed times {@code speed}: large smoke
     * when {@code large}, seen from afar when {@code alwaysVisible}. The colour and the other flags
     * only change the look of the real smoke and are not used here.
     */
    public void makeParticles(Level level, Vec3 pos, boolean large, double speed, boolean alwaysVisible, DyeColor color,
            Boolean lit, boolean underwater) {
        double dy = this.rise * speed;
        if (alwaysVisible) {
            level.addAlwaysVisibleParticle(large ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, true, pos.x, pos.y, pos.z, 0, dy, 0);
        } else {
            level.addParticle(large ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 0, dy, 0);
        }
    }
}
