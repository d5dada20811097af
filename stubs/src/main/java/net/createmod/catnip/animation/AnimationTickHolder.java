// Stand-in for Catnip: net.createmod.catnip.animation.AnimationTickHolder, the client animation clock.
package net.createmod.catnip.animation;

public class AnimationTickHolder {
    /**
     * Never advanced here, unlike Catnip, whose clock counts client ticks.
     */
    private static int ticks;
    private static float partialTicks;

    public static int getTicks() {
        return ticks;
    }

    public static float getPartialTicks() {
        return partialTicks;
    }

    public static float getRenderTime() {
        return ticks + partialTicks;
    }
}
