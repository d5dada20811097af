// Stand-in for Minecraft client: net.minecraft.client.gui.components.events.ContainerEventHandler.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener made of child listeners. */
public interface ContainerEventHandler extends GuiEventListener {
    /**
     * The game's interface also routes clicks, keys and focus to the children by default; here
     * each implementer does that itself.
     */
    List<? extends GuiEventListener> children();
}
