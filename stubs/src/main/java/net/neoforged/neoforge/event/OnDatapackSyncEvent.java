// Stand-in for NeoForge: net.neoforged.neoforge.event.OnDatapackSyncEvent.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
