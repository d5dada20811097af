// Stand-in for Sable: dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData.
package dev.ryanhcode.sable.physics.config.dimension_physics;

public class DimensionPhysicsData {
}
