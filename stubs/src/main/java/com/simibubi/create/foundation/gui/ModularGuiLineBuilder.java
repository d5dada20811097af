// Stand-in for Create: com.simibubi.create.foundation.gui.ModularGuiLineBuilder.
package com.simibubi.create.foundation.gui;

public class ModularGuiLineBuilder {
}
