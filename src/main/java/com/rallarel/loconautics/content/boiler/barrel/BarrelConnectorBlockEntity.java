package com.rallarel.loconautics.content.boiler.barrel;

public class BarrelConnectorBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
public BarrelConnectorBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> t, net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s){super(t,p,s);}
}
