// Stand-in for Minecraft client: net.minecraft.client.MouseHandler.
package net.minecraft.client;

public class MouseHandler {
    private double xVelocity;
    private double yVelocity;

    public double getXVelocity() {
        return xVelocity;
    }

    public double getYVelocity() {
        return yVelocity;
    }
}
