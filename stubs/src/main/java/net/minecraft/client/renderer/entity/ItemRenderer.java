// Stand-in for Minecraft client: net.minecraft.client.renderer.entity.ItemRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemModelShaper;

public class ItemRenderer {
    private final ItemModelShaper itemModelShaper = new ItemModelShaper();

    public ItemModelShaper getItemModelShaper() {
        return itemModelShaper;
    }
}
