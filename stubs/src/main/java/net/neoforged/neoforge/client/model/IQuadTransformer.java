// Stand-in for NeoForge: net.neoforged.neoforge.client.model.IQuadTransformer.
package net.neoforged.neoforge.client.model;

public class IQuadTransformer {
}
