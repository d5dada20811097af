// Stand-in for Create: com.simibubi.create.foundation.gui.widget.SelectionScrollInput.
package com.simibubi.create.foundation.gui.widget;

public class SelectionScrollInput {
}
