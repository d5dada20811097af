// Stand-in for Sable: dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor, a block entity that acts on the sub-level it sits in.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;

public interface BlockEntitySubLevelActor {
    /** Called on every physics step with the body the block entity sits in. */
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    /** Sub-levels that must be loaded together with this one. */
    default Iterable<SubLevel> sable$getConnectionDependencies() {
        return List.of();
    }
}
