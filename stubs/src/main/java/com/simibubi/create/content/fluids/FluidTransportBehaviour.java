// Stand-in for Create: com.simibubi.create.content.fluids.FluidTransportBehaviour.
package com.simibubi.create.content.fluids;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The pipe part of a block: a connection per face it can carry fluid through. */
public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    private final Map<Direction, PipeConnection> connections = new EnumMap<>(Direction.class);

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** The connection on that face, or null when fluid cannot pass there. */
    public PipeConnection getConnection(Direction side) {
        if (!canHaveFlowToward(blockEntity.getBlockState(), side))
            return null;
        return connections.computeIfAbsent(side, PipeConnection::new);
    }

    /**
     * What the face toward a neighbour shows: nothing when fluid cannot pass there, a plain connection to
     * another pipe facing back, a drain onto a block with a block entity (a tank, a machine), else a rim.
     */
    public AttachmentTypes getRenderedRimAttachment(BlockAndTintGetter world, BlockPos pos, BlockState state,
                                                    Direction direction) {
        if (!canHaveFlowToward(state, direction))
            return AttachmentTypes.NONE;
        BlockPos offsetPos = pos.relative(direction);
        FluidTransportBehaviour other = BlockEntityBehaviour.get(world, offsetPos, TYPE);
        if (other != null)
            return other.canHaveFlowToward(world.getBlockState(offsetPos), direction.getOpposite())
                ? AttachmentTypes.CONNECTION : AttachmentTypes.RIM;
        return world.getBlockEntity(offsetPos) != null ? AttachmentTypes.DRAIN : AttachmentTypes.RIM;
    }

    /** What a pipe face shows toward a neighbour, and the models it is drawn with. */
    public enum AttachmentTypes {
        NONE(),
        CONNECTION(ComponentPartials.CONNECTION),
        DETAILED_CONNECTION(ComponentPartials.RIM_CONNECTOR),
        RIM(ComponentPartials.RIM_CONNECTOR, ComponentPartials.RIM),
        PARTIAL_RIM(ComponentPartials.RIM),
        DRAIN(ComponentPartials.RIM_CONNECTOR, ComponentPartials.DRAIN),
        PARTIAL_DRAIN(ComponentPartials.DRAIN);

        public final ComponentPartials[] partials;

        AttachmentTypes(ComponentPartials... partials) {
            this.partials = partials;
        }

        /** The extra models a face attachment is drawn with. */
        public enum ComponentPartials {
            CONNECTION, RIM_CONNECTOR, RIM, DRAIN
        }
    }
}
