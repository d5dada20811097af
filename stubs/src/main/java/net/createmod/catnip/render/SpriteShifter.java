// Stand-in for Catnip: net.createmod.catnip.render.SpriteShifter.
package net.createmod.catnip.render;

public class SpriteShifter {
}
