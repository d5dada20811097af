package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.common.PreviewStrandHolder;
import com.rallarel.loconautics.content.hose.flow.HoseFlowSink;
import com.rallarel.loconautics.content.hose.flow.HoseOpenEnds;
import com.rallarel.loconautics.content.hose.flow.HosePipeSink;
import com.rallarel.loconautics.content.hose.flow.HosePressure;
import com.rallarel.loconautics.content.hose.flow.HoseSourceProbe;
import com.rallarel.loconautics.content.hose.flow.PressureProbe;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal a hose clips into. It holds no fluid of its own: the handler it exposes forwards to
 * the sink at the far end of the hose, while {@link #linkSink()} offers whatever sits behind the
 * plate to the other end.
 */
public class HoseConnectorBlockEntity extends SmartBlockEntity implements HoseLinkEndpoint, PreviewStrandHolder {
    private final IFluidHandler linkHandler = new LinkHandler();
    /** Caches the pressure behind the plate */
    private final PressureProbe pressureProbe = new PressureProbe();
    /** Detects hoses looped back onto the pipe network behind the plate */
    private final HoseSourceProbe sourceProbe = new HoseSourceProbe();
    /** The strand being laid but not committed yet, drawn by the renderer */
    @Nullable
    private List<Vec3> previewStrand;

    public HoseConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new SteelCableHolderBehaviour(this, strandCapacity()));
    }

    @Override
    public @Nullable List<Vec3> previewStrand() {
        return previewStrand;
    }

    @Override
    public void setPreviewStrand(@Nullable List<Vec3> points) {
        previewStrand = points;
    }

    /** The side whose face the terminal is clipped into */
    public Direction plateSide() {
        return getBlockState().getValue(HoseConnectorBlock.FACING);
    }

    /** The handler offered to the network behind the plate */
    public IFluidHandler getLinkHandler() {
        return linkHandler;
    }

    @Override
    public @Nullable IFluidHandler linkSink() {
        // Before the block entity is placed in a level there is nothing to look up.
        if (level == null)
            return null;

        Direction plate = plateSide();
        // A pipe behind the plate takes precedence over any handler or open end there.
        if (HosePipeSink.isPipe(level, getBlockPos().relative(plate)))
            return new HosePipeSink(level, getBlockPos(), plate);

        // With no handler behind the plate, an open end there gets an open-end handler instead
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK,
                getBlockPos().relative(plate), plate.getOpposite());
        // The open-end handler is used only when the block behind the plate exposes no handler.
        if (handler == null && FluidPropagator.isOpenEnd(level, getBlockPos(), plate))
            return HoseOpenEnds.handler(level, getBlockPos(), plate);

        return handler;
    }

    @Override
    public Vec3 getAttachmentPoint() {
        Direction open = plateSide().getOpposite();
        // The attachment point sits 0.1875 blocks (3/16) out from the centre on the open side. For
        // a plate facing NORTH the point is at z + 0.6875 of the block.
        return Vec3.atCenterOf(getBlockPos()).add(open.getStepX() * 0.1875, open.getStepY() * 0.1875,
                open.getStepZ() * 0.1875);
    }

    private HosePressure.Pressure platePressure() {
        return pressureProbe.read(level, getBlockPos(), plateSide());
    }

    /**
     * Whether a drain may go through: there is no suction behind the plate, the sink is a plain one,
     * or the flow sink accepts the pull.
     */
    private boolean pulls(@Nullable IFluidHandler sink) {
        // Only the size of the suction counts, so its sign is ignored.
        float pull = Math.abs(platePressure().pull());
        // Plain sinks always allow a drain. A flow sink may refuse the pull and block the drain.
        return pull <= 0F || !(sink instanceof HoseFlowSink flow) || flow.pull(pull);
    }

    /**
     * The sink out on the far end of this hose, or null when there is none, when it leads back to
     * this very handler, or when it sits on the network behind this plate
     */
    private @Nullable IFluidHandler farSink() {
        IFluidHandler sink = HoseLinks.farSink(this);
        // A far end that unwraps to this connector's own handler would forward every request back
        // into itself.
        if (sink == null || HoseFlowSink.unwrap(sink) == linkHandler)
            return null;
        // A tank on the network behind this plate means the hose loops back onto its own source
        return sourceProbe.feeds(level, getBlockPos(), plateSide(), sink) ? null : sink;
    }

    /** Forwards the network's requests to the sink at the far end of the hose */
    private final class LinkHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            // The network always sees one tank. Every forwarded call reads the far sink's tank 0
            // whatever index was asked, and reports empty or 0 when the far sink has no tanks.
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            IFluidHandler sink = farSink();
            return sink == null || sink.getTanks() == 0 ? FluidStack.EMPTY : sink.getFluidInTank(0);
        }

        @Override
        public int getTankCapacity(int tank) {
            IFluidHandler sink = farSink();
            return sink == null || sink.getTanks() == 0 ? 0 : sink.getTankCapacity(0);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            IFluidHandler sink = farSink();
            return sink != null && sink.getTanks() > 0 && sink.isFluidValid(0, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            IFluidHandler sink = farSink();
            if (sink == null)
                return 0;

            // With push pressure behind the plate a flow sink takes a pushed fill; otherwise a plain fill
            float rpm = HoseConnectorBlockEntity.this.platePressure().push();
            return rpm > 0F && sink instanceof HoseFlowSink flow
                    ? flow.fillPushed(resource, rpm, action)
                    : sink.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            IFluidHandler sink = farSink();
            return sink == null || !pulls(sink) ? FluidStack.EMPTY : sink.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            IFluidHandler sink = farSink();
            return sink == null || !pulls(sink) ? FluidStack.EMPTY : sink.drain(maxDrain, action);
        }
    }
}
