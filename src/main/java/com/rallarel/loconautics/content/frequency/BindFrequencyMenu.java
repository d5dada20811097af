package com.rallarel.loconautics.content.frequency;

public abstract class BindFrequencyMenu<T> extends net.minecraft.world.inventory.AbstractContainerMenu {
public T contentHolder; public net.neoforged.neoforge.items.ItemStackHandler ghostInventory;
protected BindFrequencyMenu(net.minecraft.world.inventory.MenuType<?> t, int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.network.RegistryFriendlyByteBuf buf, net.minecraft.network.chat.Component... l){super(t,id);} 
protected BindFrequencyMenu(net.minecraft.world.inventory.MenuType<?> t, int id, net.minecraft.world.entity.player.Inventory inv, T h, net.minecraft.network.chat.Component... l){super(t,id);} 
}
