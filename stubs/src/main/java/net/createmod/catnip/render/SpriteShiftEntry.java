// Stand-in for Catnip: net.createmod.catnip.render.SpriteShiftEntry.
package net.createmod.catnip.render;

public class SpriteShiftEntry {
}
