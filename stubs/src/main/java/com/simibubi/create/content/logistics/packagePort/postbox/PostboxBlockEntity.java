// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity.
package com.simibubi.create.content.logistics.packagePort.postbox;

import java.util.List;

import com.simibubi.create.AllMenuTypes;
import com.simibubi.create.compat.computercraft.AbstractComputerBehaviour;
import com.simibubi.create.content.logistics.packagePort.PackagePortMenu;
import com.simibubi.create.content.trains.station.GlobalPackagePort;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A postbox by a station: the packages it holds for trains to pick up or drop off. It targets a
 * station block (relative to itself) and is one of that station's package ports, under its address,
 * while it stands; broken, it leaves them. Its menu shows its slots.
 */
public class PostboxBlockEntity extends SmartBlockEntity implements MenuProvider {
    public final ItemStackHandler inventory = new ItemStackHandler(18);
    public AbstractComputerBehaviour computerBehaviour;
    public int particlesSpawned;
    /** The address packages for this port carry. */
    public String addressFilter = "";
    /**
     * This target is a plain position offset from the postbox. Create's package ports keep a port
     * target object for the station instead.
     */
    private BlockPos target;

    public PostboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(computerBehaviour = new AbstractComputerBehaviour(this));
    }

    /** Particles show a package moving; with no client here they are counted. */
    public void spawnParticles() {
        particlesSpawned++;
    }

    /** Joins the targeted station's ports once the station stands on the graph, and keeps its address there. */
    @Override
    public void tick() {
        super.tick();
        GlobalStation station = getStation();
        if (station == null)
            return;
        GlobalPackagePort port = station.connectedPorts.computeIfAbsent(getBlockPos(), pos -> new GlobalPackagePort());
        port.address = addressFilter;
    }

    @Override
    public void destroy() {
        super.destroy();
        GlobalStation station = getStation();
        if (station != null)
            station.connectedPorts.remove(getBlockPos());
    }

    /** The station this postbox serves, or null (no target, not loaded, or not on the graph yet). */
    private GlobalStation getStation() {
        if (level == null || level.isClientSide || target == null)
            return null;
        BlockPos at = getBlockPos().offset(target);
        if (!level.isLoaded(at) || !(level.getBlockEntity(at) instanceof StationBlockEntity station))
            return null;
        return station.getStation();
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new PackagePortMenu(AllMenuTypes.PACKAGE_PORT.get(), id, inv, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.putString("AddressFilter", addressFilter);
        if (target != null)
            tag.put("Target", NbtUtils.writeBlockPos(target));
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        addressFilter = tag.getString("AddressFilter");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        super.read(tag, registries, clientPacket);
    }
}
