/*
 * Abstract base for safety valve blocks: it takes part in Create's wrench handling through
 * IWrenchable and links each placed block to a SafetyValveBlockEntity, leaving the concrete block
 * entity type to subclasses.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SafetyValveBlock extends Block implements IWrenchable, IBE<SafetyValveBlockEntity> {

    public SafetyValveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Class<SafetyValveBlockEntity> getBlockEntityClass() {
        return SafetyValveBlockEntity.class;
    }
}
