// Stand-in for Catnip: net.createmod.catnip.config.ui.ConfigScreen.
package net.createmod.catnip.config.ui;

public class ConfigScreen {
}
