// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity, a plunger on a line that pulls the body it sticks to.
package dev.simulated_team.simulated.content.entities.launched_plunger;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class LaunchedPlungerEntity {
    /** The pull on the stuck body and the opposite pull on the shooter's body, as local impulses. */
    private final Vector3d pull = new Vector3d();

    /** Applies the line's pull to the body the plunger sticks in, then the opposite pull to the other body. */
    public void physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, @Nullable ServerSubLevel otherSubLevel,
            @Nullable RigidBodyHandle otherHandle, double timeStep) {
        ForceTotal forces = new ForceTotal();
        forces.applyLinearImpulse(new Vector3d(this.pull).mul(timeStep));
        handle.applyForcesAndReset(forces);
        if (otherHandle != null) {
            ForceTotal back = new ForceTotal();
            back.applyLinearImpulse(new Vector3d(this.pull).mul(-timeStep));
            otherHandle.applyForcesAndReset(back);
        }
    }
}
