package com.rallarel.loconautics.content.turntablebearing;

public class TurntableBearingBlock extends com.simibubi.create.content.kinetics.base.DirectionalKineticBlock { public TurntableBearingBlock(Properties p){super(p);} public net.minecraft.core.Direction.Axis getRotationAxis(net.minecraft.world.level.block.state.BlockState s){return null;} }
