// Stand-in for Create: com.simibubi.create.foundation.gui.widget.Label.
package com.simibubi.create.foundation.gui.widget;

public class Label {
}
