// Stand-in for Create: com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen.
package com.simibubi.create.foundation.gui.menu;

public class AbstractSimiContainerScreen<T> {
}
