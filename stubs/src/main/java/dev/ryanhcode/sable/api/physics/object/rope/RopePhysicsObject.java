// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject, a rope as a list of points with pinned ends.
package dev.ryanhcode.sable.api.physics.object.rope;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.rope.RapierRopeHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public abstract class RopePhysicsObject extends ArbitraryPhysicsObject {
    /** An end pinned at a point, local to a sub-level's plot or in the world when the sub-level is null. */
    private record Pin(Vector3d point, @Nullable ServerSubLevel subLevel) {
    }

    protected final ObjectList<Vector3d> points = new ObjectArrayList<>();
    @Nullable
    protected RopeHandle handle;
    private final double collisionRadius;
    private final Map<RopeHandle.AttachmentPoint, Pin> pins = new EnumMap<>(RopeHandle.AttachmentPoint.class);
    private double firstSegmentLength = -1;

    protected RopePhysicsObject(Collection<Vector3d> points, double collisionRadius) {
        for (Vector3d p : points) this.points.add(new Vector3d(p));
        this.collisionRadius = collisionRadius;
    }

    public ObjectList<Vector3d> getPoints() {
        return this.points;
    }

    public double getCollisionRadius() {
        return this.collisionRadius;
    }

    /** Pays out: a new first point. */
    public void addPoint(Vector3dc pos) {
        this.points.add(0, new Vector3d(pos));
    }

    /** Reels in: drops the first point. */
    public void removeFirstPoint() {
        if (!this.points.isEmpty()) this.points.remove(0);
    }

    /** The rest length of the first segment, the one being paid out or reeled in. */
    public void setFirstSegmentLength(double length) {
        this.firstSegmentLength = length;
    }

    /** Pins an end to a point local to the sub-level (or a world point when it is null). */
    public void setAttachment(RopeHandle.AttachmentPoint point, Vector3dc localPoint, @Nullable ServerSubLevel subLevel) {
        this.pins.put(point, new Pin(new Vector3d(localPoint), subLevel));
        this.updatePose();
    }

    @Override
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        super.onAddition(physicsSystem);
        this.handle = new RapierRopeHandle(Rapier3D.addRope(Rapier3D.getSceneHandle(physicsSystem.getLevel())));
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        this.handle = null;
    }

    @Override
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        super.onUnloaded(holdingChunkMap, chunkPos);
        this.handle = null;
    }

    /** Moves the pinned end points to where their attachments now are. */
    @Override
    public void updatePose() {
        if (this.points.isEmpty()) return;
        this.pins.forEach((end, pin) -> {
            Vector3d world = pin.subLevel() == null ? new Vector3d(pin.point())
                    : pin.subLevel().logicalPose().transformPosition(pin.point(), new Vector3d());
            this.points.get(end == RopeHandle.AttachmentPoint.START ? 0 : this.points.size() - 1).set(world);
        });
    }
}
