// Stand-in for Create: com.simibubi.create.foundation.gui.widget.ScrollInput.
package com.simibubi.create.foundation.gui.widget;

public class ScrollInput {
}
