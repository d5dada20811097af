// Stand-in for Catnip: net.createmod.catnip.render.CachedBuffers.
package net.createmod.catnip.render;

public class CachedBuffers {
}
