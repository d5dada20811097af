package com.rallarel.loconautics.content.turntablebearing;

public class TurntablePlateBlockEntity extends com.simibubi.create.foundation.blockEntity.SmartBlockEntity {
public TurntablePlateBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> t, net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s){super(t,p,s);}
public void addBehaviours(java.util.List<com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour> b){}
}
