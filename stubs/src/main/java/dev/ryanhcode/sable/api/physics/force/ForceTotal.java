// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceTotal, impulses summed in a body's local frame.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ForceTotal {
    private final Vector3d localForce = new Vector3d();
    private final Vector3d localTorque = new Vector3d();

    public void applyLinearImpulse(Vector3dc impulse) {
        this.localForce.add(impulse);
    }

    public void applyAngularImpulse(Vector3dc impulse) {
        this.localTorque.add(impulse);
    }

    /** Adds the impulse at a local point: its linear part and its torque about the centre of mass. */
    public void applyImpulseAtPoint(MassData massData, Vector3dc point, Vector3dc impulse) {
        this.localForce.add(impulse);
        Vector3dc com = massData.getCenterOfMass();
        Vector3d arm = new Vector3d(point);
        if (com != null) arm.sub(com);
        this.localTorque.add(arm.cross(impulse));
    }

    public Vector3dc getLocalForce() {
        return this.localForce;
    }

    public Vector3dc getLocalTorque() {
        return this.localTorque;
    }

    public void reset() {
        this.localForce.zero();
        this.localTorque.zero();
    }
}
