// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock, a kinetic block that reels a rope.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;

public class RopeWinchBlock extends DirectionalAxisKineticBlock {
    public RopeWinchBlock(Properties properties) {
        super(properties);
    }
}
