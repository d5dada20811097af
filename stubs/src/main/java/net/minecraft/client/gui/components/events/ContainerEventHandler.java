// Stand-in for Minecraft client: net.minecraft.client.gui.components.events.ContainerEventHandler.
package net.minecraft.client.gui.components.events;

public class ContainerEventHandler {
}
