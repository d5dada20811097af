// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity, a glue box that holds blocks together on assembly.
package dev.simulated_team.simulated.content.entities.honey_glue;

import dev.simulated_team.simulated.index.SimEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An invisible box entity, a glue of its own kind beside Create's super glue. */
public class HoneyGlueEntity extends Entity {
    private AABB box;

    public HoneyGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public HoneyGlueEntity(Level level, AABB box) {
        this(SimEntityTypes.HONEY_GLUE.get(), level);
        this.box = box;
    }

    @Override
    public AABB getBoundingBox() {
        return box != null ? box : super.getBoundingBox();
    }

    /** Whether the block's centre lies in the glue box. */
    public boolean contains(BlockPos pos) {
        return this.getBoundingBox().contains(Vec3.atCenterOf(pos));
    }

    /** Moves the glue to the box; clients follow through the entity's own tracking. */
    public void setBoundsAndSync(AABB box) {
        this.box = box;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
