// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        if (controllers.stream().anyMatch(c -> c.id().equals(controller.id()))) {
            throw new IllegalStateException("Ticket controller " + controller.id() + " registered twice");
        }
        controllers.add(controller);
    }

    public List<TicketController> getControllers() {
        return controllers;
    }
}
