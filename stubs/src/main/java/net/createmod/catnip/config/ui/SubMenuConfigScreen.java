// Stand-in for Catnip: net.createmod.catnip.config.ui.SubMenuConfigScreen.
package net.createmod.catnip.config.ui;

public class SubMenuConfigScreen {
}
