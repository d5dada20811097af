// Stand-in for NeoForge: net.neoforged.neoforge.event.AddReloadListenerEvent.
package net.neoforged.neoforge.event;

public class AddReloadListenerEvent {
}
