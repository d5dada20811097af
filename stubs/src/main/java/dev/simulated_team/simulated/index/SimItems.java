// Stand-in for Simulated: dev.simulated_team.simulated.index.SimItems, the items the mod reads and the ones a player uses.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueItem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SimItems {
    /** An item made on first use, and registered under its id when it has one. */
    public static final class Entry<T extends Item> implements Supplier<T> {
        private final String path;
        private final Supplier<T> factory;
        private T item;

        private Entry(Supplier<T> factory) {
            this(null, factory);
        }

        private Entry(String path, Supplier<T> factory) {
            this.path = path;
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (this.item == null) {
                this.item = this.factory.get();
                if (this.path != null) Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("simulated", this.path), this.item);
            }
            return this.item;
        }

        public ItemStack asStack() {
            return new ItemStack(this.get());
        }
    }

    public static final Entry<Item> HONEY_GLUE = new Entry<>(() -> new Item(new Item.Properties()));
    public static final Entry<Item> ROPE_COUPLING = new Entry<>(() -> new Item(new Item.Properties()));
    /** Used up by the merging glue packet, one for a pair of glues. */
    public static final Entry<MergingGlueItem> MERGING_GLUE = new Entry<>("merging_glue", () -> new MergingGlueItem(new Item.Properties()));
    public static final Entry<PhysicsStaffItem> PHYSICS_STAFF = new Entry<>("physics_staff", () -> new PhysicsStaffItem(new Item.Properties().stacksTo(1)));

    private SimItems() {
    }
}
