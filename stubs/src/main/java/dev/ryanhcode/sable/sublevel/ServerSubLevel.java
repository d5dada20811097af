// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ServerSubLevel, the server side of a sub-level and its physics body.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final Map<ForceGroup, QueuedForceGroup> queuedForceGroups = new HashMap<>();
    private final Set<UUID> trackingPlayers = new HashSet<>();
    private final CompoundTag userDataTag = new CompoundTag();
    private final boolean trackingIndividualQueuedForces = false;
    @Nullable
    private GlobalSavedSubLevelPointer lastSerializationPointer;
    @Nullable
    private BoundingBox3i massBounds;
    @Nullable
    private MassData massData;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ServerLevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    /**
     * Mass of the plot's blocks; worked out again whenever the plot's block box changes. The body turns about its
     * centre of mass, so the rotation point follows it, and the position moves with it so no block moves in the world.
     */
    public MassData getMassTracker() {
        BoundingBox3ic box = this.getPlot().getBoundingBox();
        if (this.massData == null || !box.equals(this.massBounds)) {
            this.massBounds = new BoundingBox3i(box);
            this.massData = this.computeMass(box);
            Vector3dc com = this.massData.getCenterOfMass();
            if (com != null) {
                Pose3d pose = this.logicalPose();
                Vector3d shift = pose.orientation().transform(new Vector3d(com).sub(pose.rotationPoint()).mul(pose.scale()));
                pose.position().add(shift);
                pose.rotationPoint().set(com);
                this.lastPose().position().add(this.lastPose().orientation().transform(new Vector3d(com).sub(this.lastPose().rotationPoint()).mul(this.lastPose().scale())));
                this.lastPose().rotationPoint().set(com);
            }
        }
        return this.massData;
    }

    /** The body's own mass; nothing else is ever merged into a body here. */
    public MassData getSelfMassTracker() {
        return this.getMassTracker();
    }

    private MassData computeMass(BoundingBox3ic box) {
        double total = 0;
        Vector3d weighted = new Vector3d();
        Map<BlockPos, Double> masses = new HashMap<>();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                BlockState state = this.getLevel().getBlockState(pos);
                if (state.isAir()) continue;
                double m = PhysicsBlockPropertyHelper.getMass(this.getLevel(), pos, state);
                if (m <= 0) continue;
                masses.put(pos.immutable(), m);
                total += m;
                weighted.add((pos.getX() + 0.5) * m, (pos.getY() + 0.5) * m, (pos.getZ() + 0.5) * m);
            }
        }
        if (total <= 0) return new MassData(0, null, new Matrix3d().zero());
        Vector3d com = weighted.div(total);
        // Each block is a unit cube (own inertia m/6 on the diagonal) moved to the centre of mass.
        Matrix3d inertia = new Matrix3d().zero();
        for (Map.Entry<BlockPos, Double> e : masses.entrySet()) {
            double m = e.getValue();
            double x = e.getKey().getX() + 0.5 - com.x, y = e.getKey().getY() + 0.5 - com.y, z = e.getKey().getZ() + 0.5 - com.z;
            inertia.m00 += m * (y * y + z * z + 1.0 / 6.0);
            inertia.m11 += m * (x * x + z * z + 1.0 / 6.0);
            inertia.m22 += m * (x * x + y * y + 1.0 / 6.0);
            inertia.m01 -= m * x * y;
            inertia.m02 -= m * x * z;
            inertia.m12 -= m * y * z;
        }
        inertia.m10 = inertia.m01;
        inertia.m20 = inertia.m02;
        inertia.m21 = inertia.m12;
        return new MassData(total, com, inertia);
    }

    /** Runs the physics step of every block entity in the plot that acts on its sub-level. */
    public void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, RigidBodyHandle handle, double timeStep) {
        BoundingBox3ic box = this.getPlot().getBoundingBox();
        if (box.volume() <= 0) return;
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            if (this.getLevel().getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) actor.sable$physicsTick(this, handle, timeStep);
        }
    }

    /** Applies the forces queued since the last step, then clears them. */
    public void applyQueuedForces(SubLevelPhysicsSystem physicsSystem, RigidBodyHandle handle, double timeStep) {
        for (QueuedForceGroup group : this.queuedForceGroups.values()) {
            handle.applyForcesAndReset(group.getForceTotal());
            group.clear();
        }
    }

    public Map<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return this.queuedForceGroups;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return this.queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup());
    }

    /** Whether single point forces are kept for display; only totals are kept here. */
    public boolean isTrackingIndividualQueuedForces() {
        return this.trackingIndividualQueuedForces;
    }

    /** The players this sub-level is sent to; kept by the tracking system. */
    public Set<UUID> getTrackingPlayers() {
        return this.trackingPlayers;
    }

    /** Free data other mods store with the sub-level; it is saved with it. */
    public CompoundTag getUserDataTag() {
        return this.userDataTag;
    }

    @Nullable
    public GlobalSavedSubLevelPointer getLastSerializationPointer() {
        return this.lastSerializationPointer;
    }

    public void setLastSerializationPointer(@Nullable GlobalSavedSubLevelPointer pointer) {
        this.lastSerializationPointer = pointer;
    }
}
