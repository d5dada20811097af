package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.blockEntity.ComparatorUtil;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.List;
import java.util.Set;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * BlockEntity contract:
 *
 * Every cell of a multiblock carries this BE. One cell is the controller: it owns the
 * tank, the size and the layer table, and drives the glow and the comparator output of
 * the whole multiblock. Every other cell holds only a {@link #controller} reference, so
 * its fluid handler can forward to the shared tank, plus the luminosity the controller
 * assigned it.
 *
 * Syncing is rate-limited: calls to {@link #sendData()} inside the cooldown window are
 * collapsed into one deferred send; {@link #sendDataNow()} bypasses the cooldown.
 */
public class IndustrialTankBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    /**
     * Minimum ticks between two normal syncs. A sendData call inside this window sets queuedSync,
     * and tick sends it once the cooldown reaches zero.
     */
    private static final int SYNC_RATE = 8;

    private final SmartFluidTank tank;
    private final IFluidHandler handler = new HandlerView();

    /** Null on the controller itself. */
    private BlockPos controller;

    // ---- shape data, meaningful on the controller ----
    private int size = 1;
    private int minY;
    private int[] layerCounts = {1};
    private int luminosity;

    private int syncCooldown;
    private boolean queuedSync;
    private boolean forceFluidLevelUpdate = true;
    private LerpedFloat fluidLevel;

    private int lastLight = -1;
    private int lastLit = -1;
    private int lastComparator = -1;
    private boolean lastReversed;

    public IndustrialTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Starts at single-cell capacity. configureController and read resize it to size times the
        // cell capacity.
        tank = new SmartFluidTank(cellCapacity(), this::onFluidChanged);
    }

    /** One and a half times Create's per-block tank capacity. */
    public static int cellCapacity() {
        // The cast truncates. For example, a multiplier of 1000 gives 1500.
        return (int) (FluidTankBlockEntity.getCapacityMultiplier() * 1.5f);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IFluidHandler getFluidHandler() {
        return handler;
    }

    public boolean isController() {
        // A cell whose stored controller is its own position also counts as the controller.
        return controller == null || controller.equals(worldPosition);
    }

    public BlockPos getControllerPos() {
        return isController() ? worldPosition : controller;
    }

    /** Null when the controller's block entity is missing or is not a tank. */
    public IndustrialTankBlockEntity getControllerBE() {
        // Without a level a member returns itself, so its handler falls back to its own tank.
        if (isController() || !hasLevel())
            return this;
        return level.getBlockEntity(controller) instanceof IndustrialTankBlockEntity tankBE ? tankBE : null;
    }

    public FluidStack getFluid() {
        return tank.getFluid();
    }

    public int getSize() {
        return size;
    }

    public int[] getLayerCounts() {
        return layerCounts;
    }

    public int getMinY() {
        return minY;
    }

    public int getLuminosity() {
        return luminosity;
    }

    /** Overall fill fraction of this cell's tank. */
    public float fillState() {
        return (float) tank.getFluidAmount() / tank.getCapacity();
    }

    /** Fill fraction of a single layer. */
    public float cellFill(int cellY, float partialTicks) {
        if (fluidLevel == null)
            return 0f;
        int index = cellY - minY;
        if (index < 0 || index >= layerCounts.length)
            return 0f;

        // The lerped fill fraction times size gives the content in cells. For example, size 6,
        // layers {2,2,2} and fill 0.5 give 3. Layer 1 then has 2 settled below it, so (3 - 2) / 2
        // = 0.5.
        float total = fluidLevel.getValue(partialTicks) * size;
        boolean reversed = tank.getFluid().getFluid().getFluidType().isLighterThanAir();
        float below = 0;
        for (int i = 0; i < layerCounts.length; i++) {
            // Fluids lighter than air settle from the top, so the layers above this one count as
            // filled first.
            boolean settled = reversed ? i > index : i < index;
            if (settled)
                below += layerCounts[i];
        }
        // Layers that are fully covered come out above 1 and empty layers below 0, so both are
        // clamped.
        return Mth.clamp((total - below) / layerCounts[index], 0, 1);
    }

    // ---- controller-side mutators (called by TankMultiblock) ----

    /**
     * Install the freshly-reformed shape onto this cell and promote it to controller.
     */
    public void configureController(int newSize, int newMinY, int[] newLayers, FluidStack content) {
        controller = null;
        size = newSize;
        minY = newMinY;
        layerCounts = newLayers;

        int capacity = newSize * cellCapacity();
        // The stack is copied so the caller's stack is not changed. Any amount beyond the new
        // capacity is dropped.
        FluidStack limited = content.copy();
        if (limited.getAmount() > capacity)
            limited.setAmount(capacity);

        tank.setCapacity(capacity);
        tank.setFluid(limited);
        // The next client packet carries ForceFluidLevel, so clients snap the gauge to the new
        // level instead of animating from the old shape.
        forceFluidLevelUpdate = true;
        refreshSummary(true);
        setChanged();
        // Shape changes skip the cooldown so clients never see a stale size or layer table.
        sendDataNow();
    }

    /** Point this cell at its controller. */
    public void becomeMember(BlockPos controllerPos) {
        controller = controllerPos;
        // Reset the local shape and tank to a single empty cell.
        size = 1;
        minY = worldPosition.getY();
        layerCounts = new int[] {1};
        tank.setCapacity(cellCapacity());
        // The content lives only on the controller. With fluidLevel null, cellFill returns 0 on
        // members.
        tank.setFluid(FluidStack.EMPTY);
        fluidLevel = null;
        setChanged();
        sendDataNow();
    }

    public void setLuminosity(int value) {
        if (luminosity == value)
            return;
        luminosity = value;
        setChanged();
        sendData();
    }

    private void onFluidChanged(FluidStack stack) {
        // Only the server-side controller recomputes the glow and the comparator output.
        if (!hasLevel() || level.isClientSide || !isController())
            return;
        refreshSummary(false);
        setChanged();
        sendData();
    }

    /**
     * Keep the comparator output and the glow of every cell in step with the content.
     * The cells are only updated when light or comparator values changed, or when forced.
     */
    private void refreshSummary(boolean force) {
        if (!hasLevel() || level.isClientSide)
            return;
        FluidStack fluid = tank.getFluid();
        FluidType type = fluid.getFluid().getFluidType();
        // The emitted light is scaled down and truncated, so 15 becomes 12.
        int light = (int) (type.getLightLevel(fluid) / 1.2f);
        boolean reversed = type.isLighterThanAir();
        float fill = fillState();
        // Number of bright layers: one more than the filled layers, capped at the layer count.
        int lit = Math.min(layerCounts.length, (int) (fill * layerCounts.length) + 1);
        int comparator = ComparatorUtil.fractionToRedstoneLevel(fill);

        boolean lightChanged = light != lastLight || lit != lastLit || reversed != lastReversed;
        boolean comparatorChanged = comparator != lastComparator;
        if (!force && !lightChanged && !comparatorChanged)
            return;

        lastLight = light;
        lastLit = lit;
        lastReversed = reversed;
        lastComparator = comparator;

        // Walks the connected cells from the controller. Cells reached that belong to another
        // controller are skipped below.
        TankMultiblock.Group group = TankMultiblock.collect(level, List.of(worldPosition), Set.of());
        for (BlockPos pos : group.cells()) {
            if (!(level.getBlockEntity(pos) instanceof IndustrialTankBlockEntity cell))
                continue;
            if (!cell.getControllerPos().equals(worldPosition))
                continue;
            // Clamped so that a cell outside the stored Y range still maps to the bottom or top
            // layer.
            int index = Mth.clamp(pos.getY() - minY, 0, layerCounts.length - 1);
            // When reversed, the top layers are bright. For example, with 3 layers and lit 1, only
            // index 2 is bright, since 3 - 2 <= 1.
            boolean bright = reversed ? layerCounts.length - index <= lit : index < lit;
            // Unlit layers keep a faint glow when the fluid emits light.
            cell.setLuminosity(bright ? light : (light > 0 ? 1 : 0));
            // Every cell may feed a comparator, so each one notifies its neighbours.
            level.updateNeighbourForOutputSignal(pos, cell.getBlockState().getBlock());
        }
    }

    // ---- ticking and syncing ----

    @Override
    public void tick() {
        super.tick();
        if (syncCooldown > 0) {
            syncCooldown--;
            if (syncCooldown == 0 && queuedSync)
                sendData();
        }
        if (fluidLevel != null)
            fluidLevel.tickChaser();
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        // A member whose loaded controller is no longer a controlling tank re-forms the multiblock.
        if (!(level instanceof ServerLevel serverLevel) || isController())
            return;
        // An unloaded controller is not treated as lost.
        if (!serverLevel.isLoaded(controller))
            return;
        if (serverLevel.getBlockEntity(controller) instanceof IndustrialTankBlockEntity head && head.isController())
            return;
        TankMultiblock.reform(serverLevel, worldPosition);
    }

    @Override
    public void initialize() {
        super.initialize();
        sendData();
    }

    @Override
    public void sendData() {
        if (syncCooldown > 0) {
            queuedSync = true;
            return;
        }
        super.sendData();
        queuedSync = false;
        syncCooldown = SYNC_RATE;
    }

    public void sendDataNow() {
        syncCooldown = 0;
        queuedSync = false;
        sendData();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        IndustrialTankBlockEntity head = getControllerBE();
        if (head == null)
            return false;
        // Reads the capability at the controller's position, so every cell shows the shared
        // content.
        return containedFluidTooltip(tooltip, isPlayerSneaking, level.getCapability(Capabilities.FluidHandler.BLOCK,
                head.getBlockPos(), null));
    }

    // ---- persistence ----

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        int lightBefore = luminosity;
        luminosity = compound.getInt("Luminosity");
        controller = compound.contains("Controller") ? NBTHelper.readBlockPos(compound, "Controller") : null;

        if (isController()) {
            // A missing or zero Size still gives a single cell.
            size = Math.max(1, compound.getInt("Size"));
            minY = compound.getInt("MinY");
            int[] layers = compound.getIntArray("Layers");
            // With no stored layer table, all cells form one layer.
            layerCounts = layers.length == 0 ? new int[] {size} : layers;
            tank.setCapacity(size * cellCapacity());
            tank.readFromNBT(registries, compound.getCompound("TankContent"));
            if (tank.getSpace() < 0)
                tank.drain(-tank.getSpace(), IFluidHandler.FluidAction.EXECUTE);
        } else {
            // Members carry no shape data of their own.
            size = 1;
        }

        // Snaps the gauge when the sender forced it or when no gauge exists yet. Otherwise the
        // existing gauge keeps animating.
        if (compound.contains("ForceFluidLevel") || fluidLevel == null)
            fluidLevel = LerpedFloat.linear().startWithValue(fillState());
        if (!clientPacket)
            return;

        // Client-side controllers animate toward the new fill.
        if (isController())
            fluidLevel.chase(fillState(), 0.5f, LerpedFloat.Chaser.EXP);
        // Lighting is only rechecked when this cell's own glow changed.
        if (luminosity != lightBefore && hasLevel())
            level.getChunkSource().getLightEngine().checkBlock(worldPosition);
        // The sender still had a queued sync, so the current target is chased more slowly until
        // the next packet arrives.
        if (compound.contains("LazySync"))
            fluidLevel.chase(fluidLevel.getChaseTarget(), 0.125f, LerpedFloat.Chaser.EXP);
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putInt("Luminosity", luminosity);
        if (!isController()) {
            // A member persists only its controller position. Shape and content are written only
            // by the controller.
            compound.put("Controller", NbtUtils.writeBlockPos(controller));
        } else {
            compound.put("TankContent", tank.writeToNBT(registries, new CompoundTag()));
            compound.putInt("Size", size);
            compound.putInt("MinY", minY);
            compound.putIntArray("Layers", layerCounts);
        }
        super.write(compound, registries, clientPacket);
        if (!clientPacket)
            return;
        // These flags go only into client packets. The force flag is cleared after one such
        // packet.
        if (forceFluidLevelUpdate)
            compound.putBoolean("ForceFluidLevel", true);
        if (queuedSync)
            compound.putBoolean("LazySync", true);
        forceFluidLevelUpdate = false;
    }

    /** Every access forwards to the controller, so all cells share one content. */
    private final class HandlerView implements IFluidHandler {
        /**
         * Null when the controller's block entity is missing. The methods below then report empty
         * content, zero capacity, or refuse the fluid.
         */
        private SmartFluidTank target() {
            IndustrialTankBlockEntity head = getControllerBE();
            return head == null ? null : head.tank;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            SmartFluidTank target = target();
            return target == null ? FluidStack.EMPTY : target.getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            SmartFluidTank target = target();
            return target == null ? 0 : target.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            SmartFluidTank target = target();
            return target != null && target.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            SmartFluidTank target = target();
            return target == null ? 0 : target.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            SmartFluidTank target = target();
            return target == null ? FluidStack.EMPTY : target.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            SmartFluidTank target = target();
            return target == null ? FluidStack.EMPTY : target.drain(maxDrain, action);
        }
    }
}
