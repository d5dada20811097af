// Stand-in for Minecraft: net.minecraft.world.MenuProvider.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;
import org.jetbrains.annotations.Nullable;

/** Something that can open a menu: its title and how to build the menu. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    @Override
    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
