// Stand-in for Ponder: net.createmod.ponder.api.element.AnimatedOverlayElement.
package net.createmod.ponder.api.element;

public class AnimatedOverlayElement {
}
