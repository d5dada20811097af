// Stand-in for Catnip: net.createmod.catnip.render.FluidRenderHelper.
package net.createmod.catnip.render;

public class FluidRenderHelper {
}
