package com.rallarel.loconautics.content.hose.nozzle;

public class HoseNozzleBlock extends net.minecraft.world.level.block.Block { public HoseNozzleBlock(Properties p){super(p);} }
