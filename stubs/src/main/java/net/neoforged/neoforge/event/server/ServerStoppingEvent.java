// Stand-in for NeoForge: net.neoforged.neoforge.event.server.ServerStoppingEvent.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
