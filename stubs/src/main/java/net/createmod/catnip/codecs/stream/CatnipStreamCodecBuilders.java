// Stand-in for Catnip: net.createmod.catnip.codecs.stream.CatnipStreamCodecBuilders.
package net.createmod.catnip.codecs.stream;

public class CatnipStreamCodecBuilders {
}
