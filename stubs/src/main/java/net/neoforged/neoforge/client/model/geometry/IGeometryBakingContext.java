// Stand-in for NeoForge: net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext.
package net.neoforged.neoforge.client.model.geometry;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.Material;

/** What a model file gives its custom geometry when baking: its textures and display transforms. */
public interface IGeometryBakingContext {
    boolean hasMaterial(String name);

    Material getMaterial(String name);

    ItemTransforms getTransforms();
}
