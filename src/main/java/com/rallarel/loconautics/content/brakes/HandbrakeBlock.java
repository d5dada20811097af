package com.rallarel.loconautics.content.brakes;

public class HandbrakeBlock extends net.minecraft.world.level.block.Block { public HandbrakeBlock(Properties p){super(p);} }
