// Stand-in for Create: com.simibubi.create.AllItems.
package com.simibubi.create;

import java.util.function.Function;
import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.glue.SuperGlueItem;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.schedule.ScheduleItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The Create items the mod reads, each made and registered on first use. */
public class AllItems {
    public static final Entry<WrenchItem> WRENCH = new Entry<>("wrench", WrenchItem::new);
    public static final Entry<GogglesItem> GOGGLES = new Entry<>("goggles", GogglesItem::new);
    public static final Entry<ScheduleItem> SCHEDULE = new Entry<>("schedule", ScheduleItem::new);
    public static final Entry<SuperGlueItem> SUPER_GLUE = new Entry<>("super_glue", SuperGlueItem::new);
    public static final Entry<PackageItem> PACKAGE = new Entry<>("cardboard_package", PackageItem::new);

    /** An item made from default properties on first use, with its id. */
    public static class Entry<T extends Item> implements Supplier<T> {
        private final ResourceLocation id;
        private final Function<Item.Properties, T> factory;
        private T item;

        public Entry(String path, Function<Item.Properties, T> factory) {
            this.id = Create.asResource(path);
            this.factory = factory;
        }

        @Override
        public T get() {
            // Items are registered on first call with default properties here; Create registers
            // them during mod registration.
            if (item == null)
                item = Registry.register(BuiltInRegistries.ITEM, id, factory.apply(new Item.Properties()));
            return item;
        }

        public ItemStack asStack() {
            return new ItemStack(get());
        }

        public boolean isIn(ItemStack stack) {
            return !stack.isEmpty() && stack.is(get());
        }
    }
}
