// Stand-in for Create: com.simibubi.create.content.trains.station.GlobalStation.
package com.simibubi.create.content.trains.station;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/** A station on the graph: its name, whether it is assembling, its package ports (saved with it) and the train it expects. */
public class GlobalStation extends SingleBlockEntityEdgePoint {
    public String name = "Track Station";
    public boolean assembling;
    public Map<BlockPos, GlobalPackagePort> connectedPorts = new HashMap<>();
    public WeakReference<Train> nearestTrain = new WeakReference<>(null);

    /** The train now heading for or standing at this station. */
    public void reserveFor(Train train) {
        Train nearest = nearestTrain.get();
        if (nearest == null || nearest.navigation.distanceToDestination > train.navigation.distanceToDestination)
            nearestTrain = new WeakReference<>(train);
    }

    public void cancelReservation(Train train) {
        if (nearestTrain.get() == train)
            nearestTrain = new WeakReference<>(null);
    }

    /** The train standing at this station, or null. */
    public Train getPresentTrain() {
        Train nearest = nearestTrain.get();
        return nearest != null && id.equals(nearest.currentStation) ? nearest : null;
    }

    /**
     * Hands the packages aboard the present train to the connected package ports whose address they
     * carry, keeping them in the ports' buffers.
     */
    public void runMailTransfer() {
        // Create also loads the ports' outgoing packages onto the train and uses a loaded port
        // block's own inventory. This stub only unloads matching packages into each port's offline
        // buffer.
        Train train = getPresentTrain();
        if (train == null)
            return;
        for (Carriage carriage : train.carriages) {
            CombinedInvWrapper storage = carriage.storage.getAllItems();
            if (storage == null)
                continue;
            for (GlobalPackagePort port : connectedPorts.values())
                for (int slot = 0; slot < storage.getSlots(); slot++) {
                    ItemStack stack = storage.getStackInSlot(slot);
                    if (!PackageItem.isPackage(stack) || !PackageItem.matchAddress(stack, port.address))
                        continue;
                    ItemStack left = ItemHandlerHelper.insertItem(port.offlineBuffer, stack.copy(), false);
                    storage.extractItem(slot, stack.getCount() - left.getCount(), false);
                }
        }
    }

    /** A station is entered from the side away from its second node. */
    public boolean canApproachFrom(TrackNode side) {
        return isPrimary(side);
    }

    @Override
    public boolean canNavigateVia(TrackNode side) {
        return !assembling;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, DimensionPalette dimensions) {
        super.write(nbt, registries, dimensions);
        nbt.putString("Name", name);
        nbt.putBoolean("Assembling", assembling);
        ListTag ports = new ListTag();
        connectedPorts.forEach((pos, port) -> {
            CompoundTag tag = new CompoundTag();
            tag.put("Pos", NbtUtils.writeBlockPos(pos));
            tag.putString("Address", port.address);
            tag.put("Buffer", port.offlineBuffer.serializeNBT(registries));
            tag.putBoolean("Primed", port.primed);
            ports.add(tag);
        });
        nbt.put("Ports", ports);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean migration, DimensionPalette dimensions) {
        super.read(nbt, registries, migration, dimensions);
        name = nbt.getString("Name");
        assembling = nbt.getBoolean("Assembling");
        connectedPorts.clear();
        ListTag ports = nbt.getList("Ports", Tag.TAG_COMPOUND);
        for (int i = 0; i < ports.size(); i++) {
            CompoundTag tag = ports.getCompound(i);
            GlobalPackagePort port = new GlobalPackagePort();
            port.address = tag.getString("Address");
            port.offlineBuffer.deserializeNBT(registries, tag.getCompound("Buffer"));
            port.primed = tag.getBoolean("Primed");
            NbtUtils.readBlockPos(tag, "Pos").ifPresent(pos -> connectedPorts.put(pos, port));
        }
    }
}
