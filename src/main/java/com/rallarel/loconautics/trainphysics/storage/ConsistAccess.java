package com.rallarel.loconautics.trainphysics.storage;

import com.rallarel.loconautics.trainphysics.TrainConsist;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Queries over a consist addressed by its head sub-level: carriages, storage and riding players.
 * Carriages are indexed in {@link TrainConsist#orderedChain} order.
 */
public final class ConsistAccess {

    /** Carriage index that addresses the whole consist. */
    public static final int WHOLE_CONSIST = -1;

    private ConsistAccess() {
    }

    /** The consist's carriage sub-level ids, in chain order. */
    public static List<UUID> carriages(ServerLevel level, UUID headId) {
        return TrainConsist.orderedChain(level, headId);
    }

    /** The carriage's sub-level, or {@code null} if the index is out of range or the sub-level is gone. */
    @Nullable
    public static ServerSubLevel carriage(ServerLevel level, UUID headId, int index) {
        final List<UUID> chain = carriages(level, headId);
        // A chain that cannot be built gives an empty list, so every index is out of range.
        return index < 0 || index >= chain.size() ? null : subLevel(level, chain.get(index));
    }

    /** True for {@link #WHOLE_CONSIST} or an index whose carriage resolves. */
    public static boolean hasCarriage(ServerLevel level, UUID headId, int index) {
        // WHOLE_CONSIST reports true even when the chain is empty.
        return index == WHOLE_CONSIST || carriage(level, headId, index) != null;
    }

    /**
     * Every item handler of the addressed carriage.
     *
     * @param carriage carriage index or {@link #WHOLE_CONSIST}
     */
    public static List<IItemHandler> itemsIn(ServerLevel level, UUID headId, int carriage) {
        return CarriageStorageAccount.itemsFor(level, headId, carriage);
    }

    /** Every fluid handler of the addressed carriage. */
    public static List<IFluidHandler> fluidsIn(ServerLevel level, UUID headId, int carriage) {
        return CarriageStorageAccount.fluidsFor(level, headId, carriage);
    }

    // -- Occupants ---------------------------------------------------------

    /** Whether any player rides a vehicle inside the addressed carriage. */
    public static boolean hasPlayerAboard(ServerLevel level, UUID headId, int carriage) {
        return countPlayersAboard(level, headId, carriage) > 0;
    }

    /** Players whose vehicle sits inside the addressed carriage's plot bounds. */
    public static int countPlayersAboard(ServerLevel level, UUID headId, int carriage) {
        int total = 0;
        // Only the chain carriages themselves are checked, not the sub-levels attached to them
        // that storage queries reach.
        for (UUID id : addressed(level, headId, carriage)) {
            final ServerSubLevel sub = subLevel(level, id);
            if (sub == null) {
                continue;
            }
            // Every player in the level is tested for each carriage. A player is counted once for
            // each carriage whose plot bounds contain the seat.
            for (Player player : sub.getLevel().players()) {
                if (player.getVehicle() == null) {
                    continue;
                }
                // Only riding players count, placed by their vehicle's position. Players standing
                // without a vehicle are never counted.
                final BlockPos seat = BlockPos.containing(player.getVehicle().position());
                if (sub.getPlot().getBoundingBox().contains(seat.getX(), seat.getY(), seat.getZ())) {
                    total++;
                }
            }
        }
        return total;
    }

    // -- Item and Fluid Quantities -----------------------------------------

    /** Total count of matching items in the addressed carriage. */
    public static int countItems(ServerLevel level, UUID headId, int carriage, Predicate<ItemStack> filter) {
        int total = 0;
        for (IItemHandler handler : itemsIn(level, headId, carriage)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                final ItemStack stack = handler.getStackInSlot(slot);
                // Empty stacks are skipped before the filter, so the filter never sees them.
                if (!stack.isEmpty() && filter.test(stack)) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }

    /** Total amount of matching fluid in the addressed carriage. */
    public static int countFluid(ServerLevel level, UUID headId, int carriage, Predicate<FluidStack> filter) {
        int total = 0;
        for (IFluidHandler handler : fluidsIn(level, headId, carriage)) {
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                final FluidStack stack = handler.getFluidInTank(tank);
                if (!stack.isEmpty() && filter.test(stack)) {
                    total += stack.getAmount();
                }
            }
        }
        return total;
    }

    // -- Shared Scope --------------------------------------------------------

    /** The addressed sub-level ids: the whole chain, the one carriage, or none if out of range. */
    private static List<UUID> addressed(ServerLevel level, UUID headId, int carriage) {
        final List<UUID> chain = carriages(level, headId);
        if (carriage == WHOLE_CONSIST) {
            return chain;
        }
        // Any negative index other than WHOLE_CONSIST, or one past the end, addresses nothing.
        return carriage < 0 || carriage >= chain.size() ? List.of() : List.of(chain.get(carriage));
    }

    @Nullable
    private static ServerSubLevel subLevel(ServerLevel level, UUID id) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || id == null) {
            return null;
        }
        // A removed sub-level is treated the same as a missing one.
        return container.getSubLevel(id) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }
}
