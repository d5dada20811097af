// Stand-in for Create: com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovement.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import com.simibubi.create.AllTags;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** Contraption controls switch actors on and off by the item in their filter. */
public class ContraptionControlsMovement implements MovementBehaviour {
    /** Whether the filter item names the actor: the same item, or the item of the actor's block. */
    public static boolean isSameFilter(ItemStack stack1, ItemStack stack2) {
        if (stack1.isEmpty() && stack2.isEmpty())
            return true;
        if (!ItemStack.isSameItem(stack1, stack2))
            return false;
        return !(stack1.getItem() instanceof BlockItem bi) || AllTags.AllItemTags.CONTRAPTION_CONTROLLED.matches(bi)
            || ItemStack.isSameItemSameComponents(stack1, stack2);
    }
}
