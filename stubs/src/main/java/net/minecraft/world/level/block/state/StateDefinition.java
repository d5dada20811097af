// Stand-in for Minecraft: net.minecraft.world.level.block.state.StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner and every combination of their values, one state object each. */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> statesByValues;

    private StateDefinition(O owner, Map<String, Property<?>> properties,
            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.propertiesByName = Map.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Properties are enumerated in the order they were added; the game sorts them by name, so
        // getPossibleStates and state strings can list them in another order.
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        this.states = new ArrayList<>();
        this.statesByValues = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(combo);
            S state = factory.apply(owner, values);
            states.add(state);
            statesByValues.put(values, state);
        }
    }

    public List<S> getPossibleStates() {
        return java.util.Collections.unmodifiableList(states);
    }

    public S any() {
        return states.get(0);
    }

    /** The state holding exactly these values, or null when they are not a combination of this definition. */
    S lookup(Map<Property<?>, Comparable<?>> values) {
        return statesByValues.get(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only duplicate names are rejected here; the game also rejects malformed names
                // and properties with fewer than two values.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
