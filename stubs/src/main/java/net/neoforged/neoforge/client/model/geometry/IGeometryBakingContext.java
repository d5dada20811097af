// Stand-in for NeoForge: net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext.
package net.neoforged.neoforge.client.model.geometry;

public class IGeometryBakingContext {
}
