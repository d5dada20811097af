// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity, holds a rope end.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class RopeConnectorBlockEntity extends SmartBlockEntity {
    /** How far from the block centre towards the mounting face the rope is tied. */
    private static final double KNOT_OFFSET = 0.25;

    public RopeConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new RopeStrandHolderBehavior(this));
    }

    /** Where ropes attach: the block centre moved back towards the face the connector is mounted on. */
    public Vec3 getAttachmentPoint(BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(RopeConnectorBlock.FACING) ? state.getValue(RopeConnectorBlock.FACING) : Direction.UP;
        return pos.getCenter().subtract(Vec3.atLowerCornerOf(facing.getNormal()).scale(KNOT_OFFSET));
    }

    /** Where the knot is drawn; the same point ropes attach to. */
    public Vec3 getVisualAttachmentPoint(BlockPos pos, BlockState state) {
        return this.getAttachmentPoint(pos, state);
    }
}
