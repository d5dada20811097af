package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.trains.station.GlobalPackagePort;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/**
 * ❖ Station delivery ports and the postboxes behind them ❖
 *
 * <p>Parcels are read from the postbox's plain item inventory. While the box's
 * chunk is unloaded the port's own offline buffer is used instead.
 */
public final class MailPorts {

    private MailPorts() {}

    /** A port's mail store, plus the box behind it when the chunk is loaded. */
    public record Open(IItemHandlerModifiable items, @Nullable PostboxBlockEntity box) {}

    /**
     * Whether some parcel waiting at one of this station's ports matches the
     * address filter. A malformed filter is logged and counts as no match.
     */
    public static boolean holdsWaitingPackage(MinecraftServer server, GlobalStation post, String filter) {
        // Ports are scanned in map iteration order, and the first matching parcel returns true.
        for (Map.Entry<BlockPos, GlobalPackagePort> entry : post.connectedPorts.entrySet()) {
            // Each port resolves to its postbox or its offline buffer, so parcels at unloaded
            // ports still count.
            IItemHandlerModifiable items = open(server, post, entry.getKey(), entry.getValue()).items();
            for (int slot = 0; slot < items.getSlots(); slot++) {
                ItemStack stack = items.getStackInSlot(slot);
                if (PackageItem.isPackage(stack)) {
                    try {
                        if (PackageItem.getAddress(stack).matches(filter))
                            return true;
                    } catch (PatternSyntaxException e) {
                        LoconauticsConstants.LOGGER.warn("[schedule] bad package address filter {}", filter, e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The mail store for one port: its postbox when that box is loaded, else the
     * port's offline buffer.
     */
    public static Open open(MinecraftServer server, GlobalStation post, BlockPos pos, GlobalPackagePort port) {
        // Only a loaded chunk is asked for its block entity. A missing level, an unloaded chunk or
        // a non-postbox block falls back to the buffer, with box null.
        ServerLevel level = server.getLevel(post.getBlockEntityDimension());
        if (level != null && level.isLoaded(pos) && level.getBlockEntity(pos) instanceof PostboxBlockEntity box)
            return new Open(box.inventory, box);
        return new Open(port.offlineBuffer, null);
    }
}
