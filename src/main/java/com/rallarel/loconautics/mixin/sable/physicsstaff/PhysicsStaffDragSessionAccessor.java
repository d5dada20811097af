/*
 * Exposes the private subLevel field of the physics staff's drag session, so code holding a
 * session object can read which server sub-level it moves.
 */
package com.rallarel.loconautics.mixin.sable.physicsstaff;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession",
		remap = false)
public interface PhysicsStaffDragSessionAccessor {
	@Accessor("subLevel")
	ServerSubLevel loconautics$getSubLevel();
}
