// Stand-in for Flywheel: dev.engine_room.flywheel.api.instance.Instancer; makes instances of one model and keeps them.
package dev.engine_room.flywheel.api.instance;

import java.util.ArrayList;
import java.util.List;

import dev.engine_room.flywheel.api.model.Model;

public class Instancer<I extends Instance> {
    private final InstanceType<I> type;
    private final Model model;
    private final List<I> instances = new ArrayList<>();

    public Instancer(InstanceType<I> type, Model model) {
        this.type = type;
        this.model = model;
    }

    public I createInstance() {
        I instance = type.create();
        // Instances stay in this list even after delete(), unlike Flywheel, which drops deleted
        // instances from its instancer.
        instances.add(instance);
        return instance;
    }
}
