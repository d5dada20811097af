// Stand-in for Ponder: net.createmod.ponder.api.level.PonderLevel.
package net.createmod.ponder.api.level;

public class PonderLevel {
}
