// Stand-in for Create: com.simibubi.create.content.fluids.pipes.SmartFluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.world.level.block.Block;

public class SmartFluidPipeBlock extends Block {
    public SmartFluidPipeBlock(Properties properties) {
        super(properties);
    }
}
