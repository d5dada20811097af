package com.rallarel.loconautics.content.conductorshat;

public class ConductorsHatItem extends net.minecraft.world.item.Item { public ConductorsHatItem(Properties p, net.minecraft.world.item.DyeColor c){super(p);} }
