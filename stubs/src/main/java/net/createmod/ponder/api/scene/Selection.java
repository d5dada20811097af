// Stand-in for Ponder: net.createmod.ponder.api.scene.Selection.
package net.createmod.ponder.api.scene;

public class Selection {
}
