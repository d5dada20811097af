// Stand-in for Sable: dev.ryanhcode.sable.api.particle.ParticleSubLevelKickable, how a particle behaves near sub-levels.
package dev.ryanhcode.sable.api.particle;

public interface ParticleSubLevelKickable {
    boolean sable$shouldCareAboutIntersectingSubLevels();

    boolean sable$shouldKickFromTracking();

    boolean sable$shouldCollideWithTrackingSubLevel();
}
