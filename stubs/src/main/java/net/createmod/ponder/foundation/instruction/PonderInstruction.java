// Stand-in for Ponder: net.createmod.ponder.foundation.instruction.PonderInstruction, one step of a scene, ticked
// until it is complete.
package net.createmod.ponder.foundation.instruction;

import net.createmod.ponder.foundation.PonderScene;

public abstract class PonderInstruction {
    public abstract boolean isComplete();

    public abstract void tick(PonderScene scene);

    public void reset(PonderScene scene) {
    }
}
