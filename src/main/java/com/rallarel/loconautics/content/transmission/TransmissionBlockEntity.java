package com.rallarel.loconautics.content.transmission;

public class TransmissionBlockEntity extends com.simibubi.create.content.kinetics.base.KineticBlockEntity {
public TransmissionBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> t, net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s){super(t,p,s);}
}
