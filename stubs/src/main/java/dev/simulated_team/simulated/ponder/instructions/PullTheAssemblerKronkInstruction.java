// Stand-in for Simulated: dev.simulated_team.simulated.ponder.instructions.PullTheAssemblerKronkInstruction, flips an assembler's lever in a scene.
package dev.simulated_team.simulated.ponder.instructions;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;

public class PullTheAssemblerKronkInstruction extends PonderInstruction {
    private final BlockPos assembler;
    private final boolean pulled;
    private final boolean playSound;
    private boolean done;

    public PullTheAssemblerKronkInstruction(BlockPos assembler, boolean pulled, boolean playSound) {
        this.assembler = assembler;
        this.pulled = pulled;
        this.playSound = playSound;
    }

    @Override
    public boolean isComplete() {
        return this.done;
    }

    /** The lever is drawn by the assembler's renderer, which the stand-in has not; the step only completes. */
    @Override
    public void tick(PonderScene scene) {
        this.done = true;
    }

    @Override
    public void reset(PonderScene scene) {
        this.done = false;
    }
}
