// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity, a glue box that holds blocks together on assembly.
package dev.simulated_team.simulated.content.entities.honey_glue;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HoneyGlueEntity extends SuperGlueEntity {
    public HoneyGlueEntity(Level level, AABB box) {
        super(level, box);
    }

    /** Whether the block's centre lies in the glue box. */
    public boolean contains(BlockPos pos) {
        return this.getBoundingBox().contains(Vec3.atCenterOf(pos));
    }

    /** Moves the glue to the box; clients follow through the entity's own tracking. */
    public void setBoundsAndSync(AABB box) {
        this.setBoundingBox(box);
    }
}
