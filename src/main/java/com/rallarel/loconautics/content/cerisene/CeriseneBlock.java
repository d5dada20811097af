package com.rallarel.loconautics.content.cerisene;

public class CeriseneBlock extends net.minecraft.world.level.block.Block { public CeriseneBlock(Properties p){super(p);} }
