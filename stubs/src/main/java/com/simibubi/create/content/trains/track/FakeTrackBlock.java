// Stand-in for Create: com.simibubi.create.content.trains.track.FakeTrackBlock.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.level.block.Block;

/** An invisible block marking where a train's track runs so observers can see it. */
public class FakeTrackBlock extends Block {
    /**
     * A plain block in this stub, while Create's fake track also carries a block entity.
     */
    public FakeTrackBlock(Properties properties) {
        super(properties);
    }
}
