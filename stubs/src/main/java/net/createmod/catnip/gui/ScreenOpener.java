// Stand-in for Catnip: net.createmod.catnip.gui.ScreenOpener.
package net.createmod.catnip.gui;

public class ScreenOpener {
}
