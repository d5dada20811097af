// Stand-in for Ponder: net.createmod.ponder.foundation.ui.PonderUI.
package net.createmod.ponder.foundation.ui;

public class PonderUI {
}
