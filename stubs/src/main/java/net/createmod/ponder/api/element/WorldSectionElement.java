// Stand-in for Ponder: net.createmod.ponder.api.element.WorldSectionElement.
package net.createmod.ponder.api.element;

public class WorldSectionElement {
}
