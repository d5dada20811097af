// Stand-in for Create: com.simibubi.create.content.contraptions.actors.plough.PloughBlock.
package com.simibubi.create.content.contraptions.actors.plough;

import net.minecraft.world.level.block.Block;

public class PloughBlock extends Block {
    public PloughBlock(Properties properties) {
        super(properties);
    }
}
