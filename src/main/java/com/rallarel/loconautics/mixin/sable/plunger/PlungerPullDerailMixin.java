/*
 * Wraps the two force applications in the launched plunger's physics tick, so each pulled body is
 * first reported to ExternalForceDerail along with the force and time step. The original
 * applyForcesAndReset call then runs unchanged with the same arguments. Ordinal 0 is the pull on
 * the plunger's own sub-level, and ordinal 1 is the pull on the other sub-level it is attached to.
 */
package com.rallarel.loconautics.mixin.sable.plunger;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LaunchedPlungerEntity.class, remap = false)
public abstract class PlungerPullDerailMixin {

    /**
     * The first applyForcesAndReset call in physicsTick, which acts on the sub-level passed in as
     * the method argument.
     */
    @WrapOperation(method = "physicsTick",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;applyForcesAndReset(Ldev/ryanhcode/sable/api/physics/force/ForceTotal;)V"))
    private void loconautics$pullSelf(RigidBodyHandle handle, ForceTotal forces, Operation<Void> original,
                                      @Local(argsOnly = true) ServerSubLevel subLevel,
                                      @Local(argsOnly = true) double timeStep) {
        // The local force is copied into a new Vector3d before the original call runs, so the
        // recorded value is a snapshot taken before applyForcesAndReset. The original call must
        // still follow, or the plunger would stop pulling.
        ExternalForceDerail.notePlunger(subLevel, new Vector3d(forces.getLocalForce()), timeStep);
        original.call(handle, forces);
    }

    /**
     * The second applyForcesAndReset call, which acts on the other body. Its sub-level comes from
     * the second ServerSubLevel local in physicsTick, not from an argument.
     */
    @WrapOperation(method = "physicsTick",
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;applyForcesAndReset(Ldev/ryanhcode/sable/api/physics/force/ForceTotal;)V"))
    private void loconautics$pullOther(RigidBodyHandle handle, ForceTotal forces, Operation<Void> original,
                                       @Local(ordinal = 1) ServerSubLevel otherSubLevel,
                                       @Local(argsOnly = true) double timeStep) {
        // Reports the force on the other sub-level, so either end of the plunger link can register
        // a pull.
        ExternalForceDerail.notePlunger(otherSubLevel, new Vector3d(forces.getLocalForce()), timeStep);
        original.call(handle, forces);
    }
}
