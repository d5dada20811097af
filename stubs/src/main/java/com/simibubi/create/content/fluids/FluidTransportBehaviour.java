// Stand-in for Create: com.simibubi.create.content.fluids.FluidTransportBehaviour.
package com.simibubi.create.content.fluids;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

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

    /** Each face's flow follows its pressure; the pipe's own fluid is what flows in through some face. */
    @Override
    public void tick() {
        super.tick();
        Level world = getWorld();
        if (world == null || world.isClientSide)
            return;
        FluidStack internal = FluidStack.EMPTY;
        for (PipeConnection connection : connections.values())
            if (connection.flow.isPresent() && connection.flow.get().inbound)
                internal = connection.flow.get().fluid;
        boolean changed = false;
        for (Direction side : Direction.values()) {
            PipeConnection connection = getConnection(side);
            if (connection != null)
                changed |= connection.manageFlows(world, getPos(), internal, fluid -> true);
        }
        if (changed)
            blockEntity.sendData();
    }

    /** Clients are sent each face's flow, which their pipes draw. */
    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // Only client packets carry the flows, and nothing here reads them back; Create saves its
        // connections too and reads them on load and on the client.
        if (!clientPacket)
            return;
        ListTag flows = new ListTag();
        connections.forEach((side, connection) -> connection.flow.ifPresent(flow -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("Side", side.getSerializedName());
            tag.putBoolean("Inbound", flow.inbound);
            tag.put("Fluid", flow.fluid.saveOptional(registries));
            flows.add(tag);
        }));
        nbt.put("Flows", flows);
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
        // Any block entity gets a drain here, even one holding no fluid; Create draws a drain only
        // where the neighbour exposes a fluid handler on that side.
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
