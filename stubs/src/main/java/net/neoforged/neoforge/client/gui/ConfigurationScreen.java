// Stand-in for NeoForge: net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
    public static class ConfigurationSectionScreen {
    }
}
