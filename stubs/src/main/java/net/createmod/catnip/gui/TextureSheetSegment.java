// Stand-in for Catnip: net.createmod.catnip.gui.TextureSheetSegment, a part of a GUI texture sheet.
package net.createmod.catnip.gui;

public interface TextureSheetSegment {
}
