// Stand-in for NeoForge: net.neoforged.neoforge.common.NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /** The game bus; mod-bus events are refused here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventClass -> {
                if (IModBusEvent.class.isAssignableFrom(eventClass)) {
                    throw new IllegalArgumentException(eventClass.getName() + " is a mod bus event");
                }
            })
            .build();
}
