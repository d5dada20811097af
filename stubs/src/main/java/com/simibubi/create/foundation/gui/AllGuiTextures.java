// Stand-in for Create: com.simibubi.create.foundation.gui.AllGuiTextures.
package com.simibubi.create.foundation.gui;

public class AllGuiTextures {
}
