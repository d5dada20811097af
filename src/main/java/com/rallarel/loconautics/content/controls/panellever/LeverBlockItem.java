/*
 * Supplies the shared link-bound item with the lever's three specifics: the data component that
 * holds the bound position, the translation key prefix, and the panel part to build from a stack.
 * The part it builds takes only the link from the stack; power is set to 0 and every appearance
 * field comes from LeverPart's defaults.
 */
package com.rallarel.loconautics.content.controls.panellever;

import com.rallarel.loconautics.content.controls.panel.LinkBoundBlockItem;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The lever block's item. Builds a default {@link LeverPart} bound to the
 * link target stored on the stack.
 */
public class LeverBlockItem extends LinkBoundBlockItem {

    public LeverBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected DataComponentType<BlockPos> targetComponent() {
        // LeverPart.asStack writes the link under this same component, so the item and the part
        // agree on where the link is kept.
        return LoconauticsRegistries.LEVER_TARGET.get();
    }

    @Override
    protected String langPrefix() {
        return "gui.loconautics.lever";
    }

    @Override
    protected PanelPart partFor(ItemStack stack) {
        // Power is a literal 0 here, so a part built from any stack starts off, whatever power it
        // had before.
        return new LeverPart(0, boundLink(stack), LeverPart.DEFAULT_BODY, LeverPart.DEFAULT_KNOB_COLOR, LeverPart.DEFAULT_STYLE, LeverPart.DEFAULT_OPTIONS);
    }
}
