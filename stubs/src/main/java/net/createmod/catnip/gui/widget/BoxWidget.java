// Stand-in for Catnip: net.createmod.catnip.gui.widget.BoxWidget.
package net.createmod.catnip.gui.widget;

public class BoxWidget {
}
