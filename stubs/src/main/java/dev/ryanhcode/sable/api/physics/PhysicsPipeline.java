// Stand-in for Sable: dev.ryanhcode.sable.api.physics.PhysicsPipeline.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipeline {
}
