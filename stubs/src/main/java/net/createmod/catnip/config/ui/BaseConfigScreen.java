// Stand-in for Catnip: net.createmod.catnip.config.ui.BaseConfigScreen.
package net.createmod.catnip.config.ui;

public class BaseConfigScreen {
}
