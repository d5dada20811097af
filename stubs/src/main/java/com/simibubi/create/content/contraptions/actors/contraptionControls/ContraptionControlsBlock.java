// Stand-in for Create: contraption controls block.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Create's block extends ControlsBlock, with facing and interaction; here it is a plain block.
 */
public class ContraptionControlsBlock extends Block implements IBE<ContraptionControlsBlockEntity> {
    public ContraptionControlsBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<ContraptionControlsBlockEntity> getBlockEntityClass() {
        return ContraptionControlsBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ContraptionControlsBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.CONTRAPTION_CONTROLS.get();
    }
}
