// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity, reels its rope at the shaft's speed.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import java.util.List;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RopeWinchBlockEntity extends KineticBlockEntity {
    private RopeStrandHolderBehavior ropeHolder;
    /** On the client: how far the coil has turned, in blocks of rope, for drawing it. */
    private final LerpedFloat clientAngle = LerpedFloat.linear();

    public RopeWinchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        this.ropeHolder = new RopeStrandHolderBehavior(this);
        behaviours.add(this.ropeHolder);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level != null && this.level.isClientSide) this.clientAngle.setValue(this.clientAngle.getValue() + this.getMovementSpeed());
    }

    public RopeStrandHolderBehavior getRopeHolder() {
        return this.ropeHolder;
    }

    /** Blocks per tick the rope is paid out (positive) or reeled in: the shaft's RPM scaled to one block per 512 RPM-ticks. */
    public float getMovementSpeed() {
        return this.getSpeed() / 512f;
    }
}
