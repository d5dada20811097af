// Stand-in for Create: com.simibubi.create.compat.computercraft.events.ComputerEvent.
package com.simibubi.create.compat.computercraft.events;

/** An event a block reports to attached computers. */
public interface ComputerEvent {
}
