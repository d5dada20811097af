package com.rallarel.loconautics.content.transmission;

public class TransmissionBlock extends com.simibubi.create.content.kinetics.base.HorizontalKineticBlock implements com.simibubi.create.foundation.block.IBE<TransmissionBlockEntity> {
public TransmissionBlock(Properties p){super(p);} 
public net.minecraft.core.Direction.Axis getRotationAxis(net.minecraft.world.level.block.state.BlockState s){return null;}
public Class<TransmissionBlockEntity> getBlockEntityClass(){return TransmissionBlockEntity.class;}
public net.minecraft.world.level.block.entity.BlockEntityType<? extends TransmissionBlockEntity> getBlockEntityType(){return null;}
}
