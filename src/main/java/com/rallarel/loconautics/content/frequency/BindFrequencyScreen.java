package com.rallarel.loconautics.content.frequency;

public class BindFrequencyScreen<T, M extends BindFrequencyMenu<T>> extends com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen<M> {
public BindFrequencyScreen(M m, net.minecraft.world.entity.player.Inventory i, net.minecraft.network.chat.Component t){super(m,i,t);} 
public BindFrequencyScreen(M m, net.minecraft.world.entity.player.Inventory i, net.minecraft.network.chat.Component t, net.minecraft.resources.ResourceLocation r, int a,int b,int c,int d,int e,int f,int g,int h,int k){super(m,i,t);} 
}
