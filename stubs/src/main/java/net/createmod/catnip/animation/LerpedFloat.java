// Stand-in for Catnip: net.createmod.catnip.animation.LerpedFloat.
package net.createmod.catnip.animation;

public class LerpedFloat {
    public static class Chaser {
    }
}
