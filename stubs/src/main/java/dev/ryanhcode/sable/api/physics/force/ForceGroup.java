// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceGroup, a named kind of force a body queues.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

public record ForceGroup(ResourceLocation id) {
}
