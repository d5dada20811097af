// Stand-in for Create: com.simibubi.create.foundation.gui.ModularGuiLine.
package com.simibubi.create.foundation.gui;

public class ModularGuiLine {
}
