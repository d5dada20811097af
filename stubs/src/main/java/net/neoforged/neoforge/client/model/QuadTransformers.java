// Stand-in for NeoForge: net.neoforged.neoforge.client.model.QuadTransformers.
package net.neoforged.neoforge.client.model;

public class QuadTransformers {
}
