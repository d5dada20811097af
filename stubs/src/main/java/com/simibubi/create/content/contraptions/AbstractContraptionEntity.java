// Stand-in for Create: com.simibubi.create.content.contraptions.AbstractContraptionEntity, the entity a moving contraption's blocks ride in; it runs their actors.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a contraption; each tick every actor finds the world block its active area is in, and
 * visits it when that block changed since the last tick.
 */
public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    private final Map<MovementContext, BlockPos> visited = new HashMap<>();

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    /** Where a point given in the contraption's own coordinates (from its anchor block's corner) is in the world now. */
    public abstract Vec3 toGlobalVector(Vec3 localVec);

    @Override
    public void tick() {
        super.tick();
        tickActors();
    }

    protected void tickActors() {
        // Create also runs each actor's own tick every tick, skips actors switched off by
        // contraption controls and ticks on the client too; this stub only does the server-side
        // position visit.
        if (contraption == null || level().isClientSide)
            return;
        for (MovementContext context : contraption.getActors()) {
            MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(context.state);
            if (behaviour == null)
                continue;
            context.world = level();
            context.position = toGlobalVector(Vec3.atCenterOf(context.localPos));
            BlockPos grid = BlockPos.containing(context.position.add(behaviour.getActiveAreaOffset(context)));
            if (!grid.equals(visited.put(context, grid)))
                behaviour.visitNewPosition(context, grid);
        }
    }
}
