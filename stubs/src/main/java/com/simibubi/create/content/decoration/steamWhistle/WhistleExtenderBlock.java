// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleExtenderBlock.
package com.simibubi.create.content.decoration.steamWhistle;

import net.minecraft.world.level.block.Block;

public class WhistleExtenderBlock extends Block {
    public WhistleExtenderBlock(Properties properties) {
        super(properties);
    }
}
