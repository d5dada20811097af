// Stand-in for Minecraft: net.minecraft.world.item.Equipable, an item worn in an equipment slot.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** Puts the held stack on, handing back what the slot held (a creative player keeps the held stack when the slot was empty). */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(getEquipmentSlot());
        // Unlike Minecraft, this stub does not check for curse of binding, which keeps a worn item
        // on non-creative players.
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.pass(held);
        }
        player.setItemSlot(getEquipmentSlot(), held.copy());
        return InteractionResultHolder.success(player.isCreative() && worn.isEmpty() ? held : worn.copy());
    }
}
