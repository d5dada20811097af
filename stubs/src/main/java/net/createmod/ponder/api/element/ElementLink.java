// Stand-in for Ponder: net.createmod.ponder.api.element.ElementLink.
package net.createmod.ponder.api.element;

public class ElementLink<T> {
}
