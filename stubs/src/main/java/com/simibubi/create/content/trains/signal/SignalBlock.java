// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlock.
package com.simibubi.create.content.trains.signal;

import net.minecraft.world.level.block.Block;

public class SignalBlock extends Block {
    public SignalBlock(Properties properties) {
        super(properties);
    }

    public enum SignalType {
        ENTRY_SIGNAL, CROSS_SIGNAL
    }
}
