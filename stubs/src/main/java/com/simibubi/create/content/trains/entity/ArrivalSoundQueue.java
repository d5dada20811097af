// Stand-in for Create: com.simibubi.create.content.trains.entity.ArrivalSoundQueue.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.AllBlocks;

import net.minecraft.world.level.block.state.BlockState;

public class ArrivalSoundQueue {
    /** Whether the block can play an arrival sound: a note block or a steam whistle. */
    public static boolean isPlayable(BlockState state) {
        // Create also counts bells; this stub does not.
        return state.getBlock() instanceof net.minecraft.world.level.block.NoteBlock
            || AllBlocks.STEAM_WHISTLE.has(state);
    }
}
