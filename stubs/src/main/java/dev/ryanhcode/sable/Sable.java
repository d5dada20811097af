// Stand-in for Sable: dev.ryanhcode.sable.Sable, the library's entry with its sub-level helper.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    /** Finds sub-levels from positions, block entities and entities, and moves points between plot and world space. */
    public static final class Helper {
        private Helper() {
        }

        /** The sub-level whose plot holds the block column, or null in the open world. */
        @Nullable
        private SubLevel at(Level level, int blockX, int blockZ) {
            return (SubLevel) SableCompanion.INSTANCE.getContaining(level, blockX >> 4, blockZ >> 4);
        }

        @Nullable
        public SubLevel getContaining(Level level, BlockPos pos) {
            return pos == null ? null : this.at(level, pos.getX(), pos.getZ());
        }

        @Nullable
        public SubLevel getContaining(Level level, Vec3 pos) {
            return pos == null ? null : this.at(level, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
        }

        @Nullable
        public SubLevel getContaining(Level level, Vector3dc pos) {
            return pos == null ? null : this.at(level, (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
        }

        @Nullable
        public SubLevel getContaining(BlockEntity blockEntity) {
            return blockEntity == null || blockEntity.getLevel() == null ? null : this.getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        }

        @Nullable
        public SubLevel getContaining(Entity entity) {
            return entity == null ? null : this.getContaining(entity.level(), entity.position());
        }

        @Nullable
        public ClientSubLevel getContainingClient(BlockEntity blockEntity) {
            return this.getContaining(blockEntity) instanceof ClientSubLevel sub ? sub : null;
        }

        @Nullable
        private static Level clientLevel() {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft == null ? null : minecraft.level;
        }

        @Nullable
        public ClientSubLevel getContainingClient(BlockPos pos) {
            Level level = clientLevel();
            return level != null && this.getContaining(level, pos) instanceof ClientSubLevel sub ? sub : null;
        }

        @Nullable
        public ClientSubLevel getContainingClient(Vec3 pos) {
            Level level = clientLevel();
            return level != null && this.getContaining(level, pos) instanceof ClientSubLevel sub ? sub : null;
        }

        /** The point in world space: a plot point is moved out through its sub-level's pose, any other point is kept. */
        public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
            SubLevel sub = this.getContaining(level, pos);
            return sub == null ? pos : sub.logicalPose().transformPosition(pos);
        }

        public Vector3d projectOutOfSubLevel(Level level, Vector3dc pos) {
            SubLevel sub = this.getContaining(level, pos);
            return sub == null ? new Vector3d(pos) : sub.logicalPose().transformPosition(pos, new Vector3d());
        }

        public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
            return this.projectOutOfSubLevel(level, a).distanceToSqr(this.projectOutOfSubLevel(level, b));
        }

        public double distanceSquaredWithSubLevels(Level level, Vector3dc a, Vector3dc b) {
            return this.projectOutOfSubLevel(level, a).distanceSquared(this.projectOutOfSubLevel(level, b));
        }

        /** The sub-levels whose world box meets the box. */
        public List<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
            List<SubLevel> out = new ArrayList<>();
            SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
            if (container == null) return out;
            for (SubLevel sub : container.getAllSubLevels()) {
                if (!sub.isRemoved() && sub.boundingBox().intersects(box)) out.add(sub);
            }
            return out;
        }

        /** The world velocity of a point given in the sub-level's plot space. */
        public Vector3d getVelocity(Level level, SubLevel subLevel, Vector3dc plotPoint, Vector3d dest) {
            if (subLevel instanceof ServerSubLevel server && level instanceof ServerLevel serverLevel
                    && SubLevelPhysicsSystem.get(serverLevel) instanceof SubLevelPhysicsSystem system) {
                Vector3d arm = subLevel.logicalPose().transformPosition(plotPoint, new Vector3d()).sub(subLevel.logicalPose().position());
                Vector3d angular = system.getPipeline().getAngularVelocity(server, new Vector3d());
                return system.getPipeline().getLinearVelocity(server, dest).add(angular.cross(arm));
            }
            Vector3d now = subLevel.logicalPose().transformPosition(plotPoint, new Vector3d());
            Vector3d before = subLevel.lastPose().transformPosition(plotPoint, new Vector3d());
            return dest.set(now).sub(before).div(0.05);
        }

        /**
         * Runs the check at the origin (given in the frame of originSubLevel, or the world when it is null): at the
         * origin itself when checkOrigin is set, then in the open world, then in every other sub-level the world point
         * lies in (in its plot space). Returns the first non-null result.
         */
        @Nullable
        public <T> T runIncludingSubLevels(Level level, Vec3 origin, boolean checkOrigin, @Nullable SubLevel originSubLevel,
                BiFunction<SubLevel, BlockPos, T> check) {
            if (checkOrigin) {
                T result = check.apply(originSubLevel, BlockPos.containing(origin));
                if (result != null) return result;
            }
            Vec3 world = originSubLevel == null ? origin : originSubLevel.logicalPose().transformPosition(origin);
            if (originSubLevel != null) {
                T result = check.apply(null, BlockPos.containing(world));
                if (result != null) return result;
            }
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub == originSubLevel || sub.isRemoved()) continue;
                BoundingBox3dc box = sub.boundingBox();
                if (world.x < box.minX() || world.x > box.maxX() || world.y < box.minY() || world.y > box.maxY()
                        || world.z < box.minZ() || world.z > box.maxZ()) continue;
                T result = check.apply(sub, BlockPos.containing(sub.logicalPose().transformPositionInverse(world)));
                if (result != null) return result;
            }
            return null;
        }

        /** The sub-level the entity moves with (stands on or rides in). */
        @Nullable
        public SubLevel getTrackingSubLevel(Entity entity) {
            return entity instanceof EntityMovementExtension moving ? moving.sable$getTrackingSubLevel() : null;
        }

        @Nullable
        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            SubLevel tracking = this.getTrackingSubLevel(entity);
            if (tracking != null || entity.getVehicle() == null) return tracking;
            SubLevel vehicle = this.getTrackingSubLevel(entity.getVehicle());
            return vehicle != null ? vehicle : this.getContaining(entity.getVehicle());
        }
    }
}
