// Stand-in for Sable: dev.ryanhcode.sable.sublevel.SubLevel, a moving body whose blocks sit in a plot of its level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class SubLevel implements SubLevelAccess {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    @Nullable
    private String name;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    /** The level whose plot area holds the blocks. */
    public Level getLevel() {
        return this.level;
    }

    public LevelPlot getPlot() {
        return this.plot;
    }

    /** The current pose, plot space to world. */
    public Pose3d logicalPose() {
        return this.logicalPose;
    }

    /** The pose at the start of the current tick. */
    public Pose3d lastPose() {
        return this.lastPose;
    }

    public void updateLastPose() {
        this.lastPose.set(this.logicalPose);
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    /** Called by the container that removes the sub-level. */
    public void markRemoved() {
        this.removed = true;
    }

    /** The world box around the plot's blocks under the current pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic box = this.plot.getBoundingBox();
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY), max = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d corner = new Vector3d();
        if (box.volume() <= 0) {
            this.logicalPose.transformPosition(new Vector3d(this.logicalPose.rotationPoint()), corner);
            return new BoundingBox3d(corner.x, corner.y, corner.z, corner.x, corner.y, corner.z);
        }
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.minX() : box.maxX() + 1, (i & 2) == 0 ? box.minY() : box.maxY() + 1, (i & 4) == 0 ? box.minZ() : box.maxZ() + 1);
            this.logicalPose.transformPosition(corner);
            min.min(corner);
            max.max(corner);
        }
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.uniqueId + "]";
    }
}
