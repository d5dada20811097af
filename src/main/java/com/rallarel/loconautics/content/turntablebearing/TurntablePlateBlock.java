package com.rallarel.loconautics.content.turntablebearing;

public class TurntablePlateBlock extends net.minecraft.world.level.block.DirectionalBlock implements com.simibubi.create.foundation.block.IBE<TurntablePlateBlockEntity> { public TurntablePlateBlock(Properties p){super(p);}
public com.mojang.serialization.MapCodec<TurntablePlateBlock> codec(){return null;}
public Class<TurntablePlateBlockEntity> getBlockEntityClass(){return TurntablePlateBlockEntity.class;}
public net.minecraft.world.level.block.entity.BlockEntityType<? extends TurntablePlateBlockEntity> getBlockEntityType(){return null;} }
