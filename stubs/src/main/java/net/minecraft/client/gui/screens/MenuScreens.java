// Stand-in for Minecraft client: net.minecraft.client.gui.screens.MenuScreens, the screens menus open on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen registered for each menu type; a menu the server opens for the client's player opens its screen. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** The screens the mods registered through the registration event. */
    public static void registerAll(Map<MenuType<?>, ScreenConstructor<?, ?>> screens) {
        SCREENS.putAll(screens);
    }

    /**
     * The server opened a menu of this type for the client's player: the client builds its own menu
     * from the extra data the server wrote, the player holds it, and the type's screen opens on it.
     * A type with no screen opens nothing, as the game warns and ignores it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title,
            RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || minecraft.player == null) {
            // The game logs this warning through its logger; here it goes to standard error, and
            // it also prints when there is no player.
            System.err.println("[client] no screen for menu type " + type);
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        T menu = type.create(containerId, inventory, extraData);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, inventory, title));
    }

    /** Makes the screen showing a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
