// Stand-in for Sable: dev.ryanhcode.sable.api.particle.ParticleSubLevelKickable.
package dev.ryanhcode.sable.api.particle;

public interface ParticleSubLevelKickable {
}
