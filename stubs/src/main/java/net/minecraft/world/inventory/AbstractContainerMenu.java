// Stand-in for Minecraft: net.minecraft.world.inventory.AbstractContainerMenu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** A menu: its slots and its tracked numbers. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * A menu without a type gives null in this stub, while Minecraft throws.
     */
    public @Nullable MenuType<?> getType() {
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The stack held on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    /** A click on a slot: a pick-up swaps the carried stack with the slot's, a quick move shift-moves the slot's stack. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        // Only these two types act, and the button is ignored. Minecraft handles every click type,
        // splits stacks on right click and repeats quick moves.
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP && slot.mayPickup(player)) {
            ItemStack taken = slot.getItem();
            slot.set(carried);
            carried = taken;
        }
    }

    /** A menu button pressed on the client; none by default. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void removed(Player player) {
    }
}
