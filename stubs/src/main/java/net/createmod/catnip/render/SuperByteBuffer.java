// Stand-in for Catnip: net.createmod.catnip.render.SuperByteBuffer.
package net.createmod.catnip.render;

public class SuperByteBuffer {
}
