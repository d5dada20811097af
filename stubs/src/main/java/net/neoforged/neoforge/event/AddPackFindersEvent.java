// Stand-in for NeoForge: net.neoforged.neoforge.event.AddPackFindersEvent.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}
