// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem, a level's physics ticks: listeners fire and bodies move by their velocity.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    /** How a level steps its physics. */
    public static class Config {
        /** Physics steps in one server tick. */
        public int substepsPerTick = 4;
    }

    private static final double TICK_SECONDS = 0.05;
    /** Ground contact: a body resting on blocks loses this much speed (blocks a second, each second) and spin (radians a second, each second). */
    private static final double GROUND_DECELERATION = 6.0;
    /** A body whose bottom is within this distance of a block's top rests on it. */
    private static final double GROUND_REACH = 0.5;
    @Nullable
    private static SubLevelPhysicsSystem currentlyStepping;

    private final ServerSubLevelContainer container;
    private final ServerLevel level;
    private final PhysicsPipeline pipeline;
    private final PhysicsChunkTicketManager ticketManager = new PhysicsChunkTicketManager();
    private final Config config = new Config();
    private final List<ArbitraryPhysicsObject> objects = new ArrayList<>();
    private double partialPhysicsTick = 1.0;
    private boolean paused;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
        this.level = container.getLevel();
        this.pipeline = new RapierPhysicsPipeline(this.level);
    }

    /** The physics system of a level, or null when it has no container. */
    @Nullable
    public static SubLevelPhysicsSystem get(Level level) {
        return level != null && SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container ? container.physicsSystem() : null;
    }

    /** The system in the middle of a physics step, or null outside one. */
    @Nullable
    public static SubLevelPhysicsSystem getCurrentlySteppingSystem() {
        return currentlyStepping;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    /**
     * A block changed in a chunk section of this level: a block put into a plot grows its box, a block taken out has the
     * heat map look at its sub-level, and the pipeline's colliders follow.
     */
    public void handleBlockChange(SectionPos sectionPos, @Nullable LevelChunkSection section, int x, int y, int z, BlockState oldState, BlockState newState) {
        BlockPos pos = new BlockPos((sectionPos.x() << 4) + x, (sectionPos.y() << 4) + y, (sectionPos.z() << 4) + z);
        if (Sable.HELPER.getContaining(this.level, pos) instanceof ServerSubLevel sub) {
            if (!newState.isAir()) sub.getPlot().expandBounds(pos);
            else if (!oldState.isAir()) this.container.getHeatMapManager().onBlockRemoved(sub);
        }
        this.pipeline.handleBlockChange(sectionPos, section, x, y, z, oldState, newState);
    }

    public PhysicsPipeline getPipeline() {
        return this.pipeline;
    }

    public PhysicsChunkTicketManager getTicketManager() {
        return this.ticketManager;
    }

    public Config getConfig() {
        return this.config;
    }

    /** How far through the current server tick the running step is, from just above 0 to 1. */
    public double getPartialPhysicsTick() {
        return this.partialPhysicsTick;
    }

    public boolean getPaused() {
        return this.paused;
    }

    public void addObject(ArbitraryPhysicsObject object) {
        if (this.objects.contains(object)) return;
        this.objects.add(object);
        object.onAddition(this);
    }

    public void removeObject(ArbitraryPhysicsObject object) {
        if (this.objects.remove(object)) object.onRemoved();
    }

    public Iterable<ArbitraryPhysicsObject> getArbitraryObjects() {
        return Collections.unmodifiableList(this.objects);
    }

    /**
     * One server tick of physics: the chunks under the bodies are loaded, then each sub-step fires the physics-tick listeners, applies the queued forces,
     * moves every body by its velocity, steps the joints' motors and fires the post-tick listeners.
     */
    public void tick() {
        if (this.paused) return;
        this.ticketManager.update(this.level, this.container, this, this.pipeline, TICK_SECONDS);
        for (ServerSubLevel sub : this.container.getAllSubLevels()) sub.updateLastPose();
        int steps = Math.max(1, this.config.substepsPerTick);
        double timeStep = TICK_SECONDS / steps;
        currentlyStepping = this;
        try {
            for (int k = 0; k < steps; k++) {
                this.partialPhysicsTick = (k + 1) / (double) steps;
                SableEventPlatform.INSTANCE.firePhysicsTick(this, timeStep);
                for (ServerSubLevel sub : this.container.getAllSubLevels()) {
                    if (sub.isRemoved()) continue;
                    RigidBodyHandle handle = RigidBodyHandle.of(sub);
                    if (handle != null) {
                        sub.prePhysicsTick(this, handle, timeStep);
                        sub.applyQueuedForces(this, handle, timeStep);
                    }
                    // A body another mover puts in place each step (a car held on its rail) does not rest freely.
                    if (!this.pipeline.takePlaced(sub) && this.restsOnBlocks(sub)) this.slowOnGround(sub, timeStep);
                    this.pipeline.integrate(sub, sub.logicalPose(), timeStep);
                }
                this.pipeline.stepConstraints(timeStep);
                for (ArbitraryPhysicsObject object : new ArrayList<>(this.objects)) {
                    if (object instanceof BoxPhysicsObject box) this.pipeline.integrate(box, box.getPose(), timeStep);
                    object.updatePose();
                }
                SableEventPlatform.INSTANCE.firePostPhysicsTick(this, timeStep);
            }
        } finally {
            currentlyStepping = null;
            this.partialPhysicsTick = 1.0;
        }
        this.pipeline.cleanUp();
    }

    /** Whether a loaded block's collision top lies within reach of the body's bottom, under its box. */
    private boolean restsOnBlocks(ServerSubLevel sub) {
        BoundingBox3dc box = sub.boundingBox();
        int y = Mth.floor(box.minY() - GROUND_REACH);
        for (int x = Mth.floor(box.minX()); x < box.maxX(); x++) {
            for (int z = Mth.floor(box.minZ()); z < box.maxZ(); z++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!this.level.isLoaded(pos)) continue;
                VoxelShape shape = this.level.getBlockState(pos).getCollisionShape(this.level, pos);
                if (!shape.isEmpty() && y + shape.bounds().maxY >= box.minY() - GROUND_REACH) return true;
            }
        }
        return false;
    }

    /** Ground friction takes speed and spin off the body, down to a stop. */
    private void slowOnGround(ServerSubLevel sub, double timeStep) {
        Vector3d linear = this.pipeline.getLinearVelocity(sub, new Vector3d());
        Vector3d angular = this.pipeline.getAngularVelocity(sub, new Vector3d());
        double loss = GROUND_DECELERATION * timeStep;
        Vector3d linearChange = new Vector3d(linear).mul(-Math.min(1.0, loss / Math.max(linear.length(), 1e-9)));
        Vector3d angularChange = new Vector3d(angular).mul(-Math.min(1.0, loss / Math.max(angular.length(), 1e-9)));
        this.pipeline.addLinearAndAngularVelocity(sub, linearChange, angularChange);
    }
}
