// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.QueuedForceGroup, forces of one group waiting for the next physics tick.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class QueuedForceGroup {
    private final ForceTotal forceTotal = new ForceTotal();
    private final List<Vector3d[]> pointForces = new ArrayList<>();

    public ForceTotal getForceTotal() {
        return this.forceTotal;
    }

    /** Records one force at a local point, for display; the total is not changed by it. */
    public void recordPointForce(Vector3dc point, Vector3dc force) {
        this.pointForces.add(new Vector3d[] {new Vector3d(point), new Vector3d(force)});
    }

    public void clear() {
        this.forceTotal.reset();
        this.pointForces.clear();
    }
}
