package com.rallarel.loconautics.content.conductorshat;

public class ConductorsGogglesItem extends net.minecraft.world.item.Item { public ConductorsGogglesItem(Properties p, net.minecraft.world.item.DyeColor c){super(p);} }
