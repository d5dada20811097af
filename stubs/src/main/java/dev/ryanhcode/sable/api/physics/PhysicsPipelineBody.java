// Stand-in for Sable: dev.ryanhcode.sable.api.physics.PhysicsPipelineBody, anything the physics pipeline simulates.
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
    boolean isRemoved();
}
