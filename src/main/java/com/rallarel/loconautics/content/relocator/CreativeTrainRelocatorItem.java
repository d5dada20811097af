/*
 * The creative relocator item is a plain Item marked as GuiCroppedItem. On the client it swaps in
 * a custom renderer that animates the jaws and omnicoob.
 */
package com.rallarel.loconautics.content.relocator;

import com.rallarel.loconautics.foundation.ui.GuiCroppedItem;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;

import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class CreativeTrainRelocatorItem extends Item implements GuiCroppedItem {

    public CreativeTrainRelocatorItem(Properties properties) {
        super(properties);
    }

    @OnlyIn(Dist.CLIENT)
    public static IClientItemExtensions clientExtensions() {
        return new IClientItemExtensions() {
            // Built once per extensions object and returned on every call; per-stack animation
            // state lives in the renderer's static map, not here.
            private final CustomRenderedItemModelRenderer renderer = new CreativeTrainRelocatorItemRenderer();

            @Override
            public CustomRenderedItemModelRenderer getCustomRenderer() {
                return renderer;
            }
        };
    }
}
