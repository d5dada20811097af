/*
 * Item form of the panel switch, which plugs switch-specific pieces into the shared link-bound
 * item behaviour: the data component that stores the bound target position, the language key
 * prefix, and the part that placing the item creates.
 */
package com.rallarel.loconautics.content.controls.panelswitch;

import com.rallarel.loconautics.content.controls.panel.LinkBoundBlockItem;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Transmission Switch 아이템. 설치하면 패널 부품이 되며, 아이템에 바인딩된 링크를 그대로 품는다.
 */
public class SwitchBlockItem extends LinkBoundBlockItem {

    public SwitchBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected DataComponentType<BlockPos> targetComponent() {
        return LoconauticsRegistries.SWITCH_TARGET.get();
    }

    @Override
    protected String langPrefix() {
        return "gui.loconautics.gauge_switch";
    }

    @Override
    protected PanelPart partFor(ItemStack stack) {
        // The new part starts off (power 0) and keeps only the link read from the stack; body,
        // knob color, style and options always start at the defaults.
        return new SwitchPart(0, boundLink(stack), SwitchPart.DEFAULT_BODY, SwitchPart.DEFAULT_KNOB_COLOR,
                SwitchPart.DEFAULT_STYLE, SwitchPart.DEFAULT_OPTIONS);
    }
}
