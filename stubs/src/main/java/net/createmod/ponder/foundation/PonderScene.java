// Stand-in for Ponder: net.createmod.ponder.foundation.PonderScene.
package net.createmod.ponder.foundation;

public class PonderScene {
}
