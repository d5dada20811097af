// Stand-in for Create: com.simibubi.create.content.trains.observer.TrackObserverBlock.
package com.simibubi.create.content.trains.observer;

import net.minecraft.world.level.block.Block;

/**
 * Create's own track observer block also has a powered state and a block entity; this stub has
 * only a constructor.
 */
public class TrackObserverBlock extends Block {
    public TrackObserverBlock(Properties properties) {
        super(properties);
    }
}
