// Stand-in for NeoForge: net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent.
package net.neoforged.neoforge.client.event;

public class CalculatePlayerTurnEvent {
}
