// Stand-in for Sable: dev.ryanhcode.sable.api.physics.PhysicsPipelineBody.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipelineBody {
}
