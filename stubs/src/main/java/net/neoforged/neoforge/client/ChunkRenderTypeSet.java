// Stand-in for NeoForge: net.neoforged.neoforge.client.ChunkRenderTypeSet.
package net.neoforged.neoforge.client;

public class ChunkRenderTypeSet {
}
