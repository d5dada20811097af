// Stand-in for Create: com.simibubi.create.foundation.gui.AllIcons.
package com.simibubi.create.foundation.gui;

public class AllIcons {
}
