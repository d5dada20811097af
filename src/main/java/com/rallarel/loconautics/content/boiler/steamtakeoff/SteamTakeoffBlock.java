package com.rallarel.loconautics.content.boiler.steamtakeoff;

public class SteamTakeoffBlock extends com.simibubi.create.content.kinetics.base.KineticBlock { public SteamTakeoffBlock(Properties p){super(p);} public net.minecraft.core.Direction.Axis getRotationAxis(net.minecraft.world.level.block.state.BlockState s){return null;} }
