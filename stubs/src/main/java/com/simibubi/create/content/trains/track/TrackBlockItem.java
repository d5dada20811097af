// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockItem.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class TrackBlockItem extends BlockItem {
    public TrackBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
