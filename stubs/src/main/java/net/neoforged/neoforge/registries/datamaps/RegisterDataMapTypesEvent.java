// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the data map types whose files the data loader reads. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public void register(DataMapType<?, ?> type) {
        if (types.stream().anyMatch(existing -> existing.id().equals(type.id()) && existing.registryKey().equals(type.registryKey()))) {
            throw new IllegalArgumentException("Data map type " + type.id() + " registered twice");
        }
        types.add(type);
    }

    public List<DataMapType<?, ?>> getTypes() {
        return types;
    }
}
