// Stand-in for Simulated: dev.simulated_team.simulated.index.SimItems, the items the mod reads.
package dev.simulated_team.simulated.index;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SimItems {
    /** An item made on first use. */
    public static final class Entry<T extends Item> implements Supplier<T> {
        private final Supplier<T> factory;
        private T item;

        private Entry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (this.item == null) this.item = this.factory.get();
            return this.item;
        }

        public ItemStack asStack() {
            return new ItemStack(this.get());
        }
    }

    public static final Entry<Item> HONEY_GLUE = new Entry<>(() -> new Item(new Item.Properties()));
    public static final Entry<Item> ROPE_COUPLING = new Entry<>(() -> new Item(new Item.Properties()));

    private SimItems() {
    }
}
