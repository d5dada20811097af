// Stand-in for Sable: the common base of the free objects (ropes, boxes) a physics system holds besides sub-levels.
package dev.ryanhcode.sable.api.physics.object;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public abstract class ArbitraryPhysicsObject {
    @Nullable
    private SubLevelPhysicsSystem system;

    /** Whether the object is in a physics system. */
    public boolean isActive() {
        return this.system != null;
    }

    /** Called by the system the object was added to. */
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        this.system = physicsSystem;
    }

    /** Called by the system the object was removed from. */
    public void onRemoved() {
        this.system = null;
    }

    /** Called when the chunk holding the object unloads; the object leaves its system. */
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        this.system = null;
    }

    /** Brings the object's shape up to date with whatever it is attached to. */
    public abstract void updatePose();
}
