// Stand-in for Catnip: net.createmod.catnip.config.ui.ConfigScreenList.
package net.createmod.catnip.config.ui;

public class ConfigScreenList {
    public static class LabeledEntry {
    }
}
