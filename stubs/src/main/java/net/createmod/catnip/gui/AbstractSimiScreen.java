// Stand-in for Catnip: net.createmod.catnip.gui.AbstractSimiScreen.
package net.createmod.catnip.gui;

public class AbstractSimiScreen {
}
