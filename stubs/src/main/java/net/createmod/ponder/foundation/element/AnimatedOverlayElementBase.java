// Stand-in for Ponder: net.createmod.ponder.foundation.element.AnimatedOverlayElementBase.
package net.createmod.ponder.foundation.element;

public class AnimatedOverlayElementBase {
}
