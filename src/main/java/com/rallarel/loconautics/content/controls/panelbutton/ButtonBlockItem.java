/*
 * Item form of the panel button: it fills in the hooks of LinkBoundBlockItem with the data
 * component that holds the bound link position, the lang key prefix, a placement reaction and the
 * part to insert into a panel slot. partFor builds a released ButtonPart with default appearance,
 * so only the link is carried over from the stack.
 */
package com.rallarel.loconautics.content.controls.panelbutton;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.content.controls.panel.LinkBoundBlockItem;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class ButtonBlockItem extends LinkBoundBlockItem {

    public ButtonBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected DataComponentType<BlockPos> targetComponent() {
        // This is the same component that ButtonPart.asStack writes the link into, so a button
        // taken out of a panel and placed again keeps its link.
        return LoconauticsRegistries.BUTTON_TARGET.get();
    }

    @Override
    protected String langPrefix() {
        return "gui.loconautics.button";
    }

    @Override
    protected void onPartPlaced(Player player, BlockPos pos, PanelSlot slot, ItemStack stack) {
        // The advancement is granted only on the server side; on the client the player is not a
        // ServerPlayer and nothing happens.
        if (player instanceof ServerPlayer serverPlayer) {
            TrainAdvancements.buttonPlaced(serverPlayer);
        }
    }

    @Override
    protected PanelPart partFor(ItemStack stack) {
        // A pressedUntil of 0 is never ahead of the game time, so the new part starts released.
        return new ButtonPart(0, boundLink(stack),
                ButtonPart.DEFAULT_BODY, ButtonPart.DEFAULT_CAP_COLOR,
                ButtonPart.DEFAULT_STYLE, ButtonPart.DEFAULT_OPTIONS);
    }
}
