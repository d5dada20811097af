// Stand-in for Sable: dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper.
package dev.ryanhcode.sable.physics.config.block_properties;

public class PhysicsBlockPropertyHelper {
}
