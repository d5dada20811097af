// Stand-in for NeoForge: net.neoforged.fml.event.IModBusEvent.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus rather than on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
