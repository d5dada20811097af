// Stand-in for Catnip: net.createmod.catnip.animation.AnimationTickHolder.
package net.createmod.catnip.animation;

public class AnimationTickHolder {
}
