// Stand-in for Create: com.simibubi.create.content.kinetics.KineticNetwork.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

/** A connected group of kinetic blocks: the stress each member applies and the capacity each provides. */
public class KineticNetwork {
    public Long id;
    private final Map<KineticBlockEntity, Float> stresses = new HashMap<>();
    private final Map<KineticBlockEntity, Float> capacities = new HashMap<>();

    public KineticNetwork(long id) {
        this.id = id;
    }

    public void add(KineticBlockEntity be) {
        stresses.put(be, be.calculateStressApplied());
        capacities.put(be, be.calculateAddedStressCapacity());
        sync();
    }

    public void remove(KineticBlockEntity be) {
        stresses.remove(be);
        capacities.remove(be);
        sync();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        stresses.put(be, stress);
        sync();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        capacities.put(be, capacity);
        sync();
    }

    /** Total stress: each member's impact per RPM times its speed. */
    public float calculateStress() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : stresses.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return total;
    }

    /** Total capacity: each source's capacity per RPM times its generated speed. */
    public float calculateCapacity() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : capacities.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getGeneratedSpeed());
        return total;
    }

    public void sync() {
        float stress = calculateStress();
        float capacity = calculateCapacity();
        for (KineticBlockEntity be : stresses.keySet())
            be.updateFromNetwork(capacity, stress);
    }

}
