package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.common.dock.DockPolling;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerWaterSource;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Block entity for {@link FluidHatchBlock}, a boiler water inlet. While
 * {@link FluidHatchBlock#OPEN} a hose nozzle can dock on its seat; water is
 * drawn from and returned to the fluid handler downstream of the hatch
 * ({@link #getDockedFluidHandler()}), falling back to the hatch's own tank.
 */
public class FluidHatchBlockEntity extends SmartBlockEntity implements IDockable, BoilerWaterSource {

    /** Lid travel per tick; a full swing takes five ticks. */
    private static final float RATE_PER_TICK = 0.20f;

    /**
     * Written to NBT and read back on load, but dockedNozzle is not; canDock refuses new docks
     * while this is true.
     */
    private boolean docked;

    /** Toward 1 while {@link FluidHatchBlock#OPEN}, back to 0 when closed. Drives the
     *  renderer's lid arc. */
    public final LerpedFloat lid = LerpedFloat.linear().startWithValue(0);

    /** Nozzle currently docked here, for undock detection. */
    private @Nullable HoseNozzleBlockEntity dockedNozzle;

    public FluidHatchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Start the lid at the current state so it doesn't animate on load.
        this.lid.startWithValue(state.getValue(FluidHatchBlock.OPEN) ? 1 : 0);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {

    }

    public boolean isOpen() {
        return this.getBlockState().getValue(FluidHatchBlock.OPEN);
    }

    public boolean isDocked() {
        return this.docked;
    }

    @Override
    public void tick() {
        super.tick();

        // Ease the lid toward the open state on both sides.
        this.lid.chase(this.isOpen() ? 1.0f : 0.0f, RATE_PER_TICK, LerpedFloat.Chaser.LINEAR);
        this.lid.tickChaser();

        // Everything below is server-only. The client only animates the lid.
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        // Drop a nozzle that went away; a redstone signal forces a docked one off.
        DockPolling.maybeUndock(this.docked, this.dockedNozzle,
                n -> !n.isRemoved() && n.isDocked(),
                this::onUndocked);
        // Only asks the nozzle to leave. The docked flag is cleared through onUndocked, not here.
        if (this.docked && this.dockedNozzle != null && level.hasNeighborSignal(this.worldPosition)) {
            this.dockedNozzle.forceUndock();
        }

        // Sub-level and anchor are taken once per tick, so every dock made in this poll uses the
        // same values.
        final SubLevel hatchSub = Sable.HELPER.getContaining(this);
        final Vec3 anchor = this.socket.dockAnchorLocal();

        // Look for a free nozzle near the seat and dock it.
        DockPolling.poll(this, NozzleDockService.all(),
                c -> !c.isRemoved() && !c.isDocked() && c.canRedock(level.getGameTime()),
                c -> Sable.HELPER.getContaining(c),
                GrabbableActor::worldCenter,
                (c, sub) -> {
                    // The nozzle is docked before the reference is kept. onDocked then sets the
                    // flag and marks the entity changed.
                    c.dock(this, hatchSub, anchor, this.getDockOrientation());
                    this.dockedNozzle = c;
                    this.onDocked();
                });
    }

    // -- IDockable: a seat on the hatch's open face. ------------------------

    // -- FluidTank kept as a fallback when nothing downstream takes the
    //    water. ---------------------------------------------------------

    private final FluidTank tank = new FluidTank(LoconauticsConfig.INJECTOR_TANK_CAPACITY.get(), fs -> fs.getFluid() == Fluids.WATER) {
        // The tank must stay declared above socket. Field initializers run in textual order, and
        // socket captures this.tank at construction, so swapping them would hand it null.
        @Override
        protected void onContentsChanged() {
            // Marks the entity changed so the tank contents written under "Tank" get saved.
            FluidHatchBlockEntity.this.setChanged();
        }
    };

    /** Shared with the Hullsteel bridge so both integrations agree on the
     *  seat and the water handling. */
    private final HatchWaterSocket socket = new HatchWaterSocket(
            this,
            () -> this.getBlockState().getValue(FluidHatchBlock.FACING),
            () -> this.getBlockState().getValue(FluidHatchBlock.RAISED),
            this::dockSeatOffset,
            this.tank,
            () -> this.getBlockState().getValue(SlantSide.SLANT));

    /**
     * 3/16 block out from the face. HatchWaterSocket adds 0.5 when RAISED, giving 0.6875.
     */
    @Override
    public double dockSeatOffset() {
        return 0.1875d;
    }

    @Override
    public Vec3 getDockPoint() {
        return this.socket.getDockPoint();
    }

    @Override
    public Quaterniond getDockOrientation() {
        return this.socket.getDockOrientation();
    }

    @Override
    public double dockRadius() {
        return 0.5d;
    }

    @Override
    public boolean canDock() {
        // Needs to be open, not already docked and without a redstone signal. With no level yet,
        // only the first two apply.
        return this.isOpen()
                && !this.docked
                && (this.level == null || !this.level.hasNeighborSignal(this.worldPosition));
    }

    @Override
    public boolean isDockPresent() {
        return !this.isRemoved();
    }

    @Override
    public void onDocked() {
        this.docked = true;
        // Persists the new docked flag.
        this.setChanged();
    }

    @Override
    public void onUndocked() {
        this.docked = false;
        // Drops the reference so the next tick's checks don't act on a nozzle that has left.
        this.dockedNozzle = null;
        this.setChanged();
    }

    // -- BoilerWaterSource: against the fluid handler downstream of the
    //    hatch, or its own tank. ------------------------------------------

    @Override
    public @Nullable IFluidHandler getDockedFluidHandler() {
        return this.socket.getDockedFluidHandler();
    }

    @Override
    public int getWaterAmount() {
        return this.socket.getWaterAmount();
    }

    @Override
    public int getWaterCapacity() {
        return this.socket.getWaterCapacity();
    }

    @Override
    public int drawWater(int millibuckets) {
        return this.socket.drawWater(millibuckets);
    }

    @Override
    public void returnWater(int millibuckets) {
        this.socket.returnWater(millibuckets);
    }

    // -- NBT ---------------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The same data goes into client packets, so clients see the docked flag and tank
        // contents.
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Docked", this.docked);
        tag.put("Tank", this.tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.docked = tag.getBoolean("Docked");
        this.tank.readFromNBT(registries, tag.getCompound("Tank"));
    }
}
