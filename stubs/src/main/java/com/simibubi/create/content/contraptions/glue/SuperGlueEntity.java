// Stand-in for Create: com.simibubi.create.content.contraptions.glue.SuperGlueEntity.
package com.simibubi.create.content.contraptions.glue;

import java.util.Set;

import com.simibubi.create.AllEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

/** An invisible box entity: blocks inside it are glued together. */
public class SuperGlueEntity extends Entity {
    private AABB box;

    public SuperGlueEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    public SuperGlueEntity(Level world, AABB boundingBox) {
        this(AllEntityTypes.SUPER_GLUE.get(), world);
        this.box = boundingBox;
    }

    @Override
    public AABB getBoundingBox() {
        return box != null ? box : super.getBoundingBox();
    }

    /** The box covering both blocks. */
    public static AABB span(BlockPos startPos, BlockPos endPos) {
        return new AABB(Math.min(startPos.getX(), endPos.getX()), Math.min(startPos.getY(), endPos.getY()),
            Math.min(startPos.getZ(), endPos.getZ()), Math.max(startPos.getX(), endPos.getX()) + 1,
            Math.max(startPos.getY(), endPos.getY()) + 1, Math.max(startPos.getZ(), endPos.getZ()) + 1);
    }

    /** Whether some glue covers both the block and its neighbour on that side. */
    public static boolean isGlued(LevelAccessor level, BlockPos blockPos, Direction direction, Set<SuperGlueEntity> cached) {
        BlockPos other = blockPos.relative(direction);
        AABB both = span(blockPos, other).inflate(-1e-3);
        for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, both))
            if (glue.getBoundingBox().contains(net.minecraft.world.phys.Vec3.atCenterOf(blockPos))
                && glue.getBoundingBox().contains(net.minecraft.world.phys.Vec3.atCenterOf(other)))
                return true;
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * In this stub the glue box is never saved or read back, so a reloaded glue entity falls back
     * to the default bounding box; Create's entity stores its box in its save data.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
