// Stand-in for Create: com.simibubi.create.content.fluids.pipes.EncasedPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.world.level.block.Block;

/**
 * A plain block here, with no face properties, block entity or pipe behaviour, unlike Create's
 * encased pipe.
 */
public class EncasedPipeBlock extends Block {
    public EncasedPipeBlock(Properties properties) {
        super(properties);
    }
}
