// Stand-in for NeoForge: net.neoforged.neoforge.client.model.IDynamicBakedModel.
package net.neoforged.neoforge.client.model;

public interface IDynamicBakedModel {
}
