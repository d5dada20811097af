// Stand-in for NeoForge: net.neoforged.neoforge.client.model.geometry.IGeometryLoader.
package net.neoforged.neoforge.client.model.geometry;

public interface IGeometryLoader<T> {
}
