// Stand-in for Catnip: net.createmod.catnip.theme.Color.
package net.createmod.catnip.theme;

public class Color {
}
