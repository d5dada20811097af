// Stand-in for Create: com.simibubi.create.content.fluids.FluidTransportBehaviour.
package com.simibubi.create.content.fluids;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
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

    /** What a pipe face shows toward a neighbour. */
    public enum AttachmentTypes {
        NONE, CONNECTION, DETAILED_CONNECTION, RIM, PARTIAL_RIM, DRAIN, PARTIAL_DRAIN;

        /** The extra models a face attachment is drawn with. */
        public enum ComponentPartials {
            CONNECTION, RIM_CONNECTOR, RIM, DRAIN
        }
    }
}
