// Stand-in for Ponder: net.createmod.ponder.api.PonderPalette, the colours of ponder outlines and texts.
package net.createmod.ponder.api;

public enum PonderPalette {
    RED, GREEN, BLUE, INPUT, OUTPUT
}
