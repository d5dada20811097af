// Stand-in for Create: com.simibubi.create.content.decoration.copycat.CopycatBlock.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.Block;

/**
 * A plain, concrete block here; Create's is abstract and keeps its material in a block entity.
 */
public class CopycatBlock extends Block {
    public CopycatBlock(Properties properties) {
        super(properties);
    }
}
