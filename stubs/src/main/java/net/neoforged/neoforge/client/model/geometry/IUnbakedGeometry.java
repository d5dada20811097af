// Stand-in for NeoForge: net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry.
package net.neoforged.neoforge.client.model.geometry;

public interface IUnbakedGeometry<T> {
}
