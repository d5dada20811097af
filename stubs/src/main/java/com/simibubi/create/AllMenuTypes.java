// Stand-in for Create: com.simibubi.create.AllMenuTypes, Create's menu types, registered on first use.
package com.simibubi.create;

import java.util.function.Supplier;

import com.simibubi.create.content.logistics.packagePort.PackagePortMenu;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;

public class AllMenuTypes {
    public static final Entry<ScheduleMenu> SCHEDULE = new Entry<>("schedule",
        (id, inv, extraData) -> new ScheduleMenu(AllMenuTypes.SCHEDULE.get(), id, inv, extraData));
    public static final Entry<PackagePortMenu> PACKAGE_PORT = new Entry<>("package_port",
        (id, inv, extraData) -> new PackagePortMenu(AllMenuTypes.PACKAGE_PORT.get(), id, inv, extraData));

    /** A menu type whose client side is built from the opening data, made and registered on first use. */
    public static class Entry<T extends AbstractContainerMenu> implements Supplier<MenuType<T>> {
        private final ResourceLocation id;
        private final IContainerFactory<T> factory;
        private MenuType<T> type;

        public Entry(String path, IContainerFactory<T> factory) {
            this.id = Create.asResource(path);
            this.factory = factory;
        }

        @Override
        public MenuType<T> get() {
            // Registered on first call here, rather than during Create's registration.
            if (type == null)
                type = Registry.register(BuiltInRegistries.MENU, id, IMenuTypeExtension.create(factory));
            return type;
        }
    }
}
