// Stand-in for Catnip: net.createmod.catnip.gui.UIRenderHelper.
package net.createmod.catnip.gui;

public class UIRenderHelper {
}
