// Stand-in for Create: com.simibubi.create.foundation.gui.widget.IconButton.
package com.simibubi.create.foundation.gui.widget;

public class IconButton {
}
