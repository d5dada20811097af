// Stand-in for Ponder: net.createmod.ponder.api.PonderPalette.
package net.createmod.ponder.api;

public class PonderPalette {
}
