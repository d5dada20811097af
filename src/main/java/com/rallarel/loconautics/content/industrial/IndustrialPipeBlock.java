package com.rallarel.loconautics.content.industrial;

public class IndustrialPipeBlock extends com.simibubi.create.content.fluids.pipes.FluidPipeBlock { public IndustrialPipeBlock(Properties p){super(p);} }
