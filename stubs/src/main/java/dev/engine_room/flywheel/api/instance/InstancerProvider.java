// Stand-in for Flywheel: dev.engine_room.flywheel.api.instance.InstancerProvider, hands out one instancer per type and model.
package dev.engine_room.flywheel.api.instance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.engine_room.flywheel.api.model.Model;

public class InstancerProvider {
    private final Map<List<Object>, Instancer<?>> instancers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return (Instancer<I>) instancers.computeIfAbsent(List.of(type, model), k -> new Instancer<>(type, model));
    }
}
