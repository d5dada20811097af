// Stand-in for Ponder: net.createmod.ponder.enums.PonderGuiTextures.
package net.createmod.ponder.enums;

public class PonderGuiTextures {
}
