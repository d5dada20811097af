package com.rallarel.loconautics.trainphysics.storage;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Item and fluid storage on a single carriage sub-level.
 */
public final class CarriageStorage {

    private CarriageStorage() {
    }

    /**
     * Tallies the given tanks by fluid type id.
     *
     * @return fluid type id mapped to summed {@code amount} and {@code capacity}
     */
    public static Map<String, Map<String, Integer>> tallyFluids(List<IFluidHandler> handlers) {
        final Map<String, Map<String, Integer>> out = new HashMap<>();
        for (IFluidHandler h : handlers) {
            for (int tank = 0; tank < h.getTanks(); tank++) {
                final FluidStack stack = h.getFluidInTank(tank);
                if (stack.isEmpty()) {
                    continue;
                }
                // Keyed by fluid type rather than by fluid, so fluids sharing one type share one
                // entry.
                final String id = NeoForgeRegistries.FLUID_TYPES.getKey(stack.getFluid().getFluidType()).toString();
                final Map<String, Integer> entry = out.computeIfAbsent(id, k -> new HashMap<>());
                // Only tanks holding fluid are reached here, so capacity sums only the tanks
                // currently filled with this type. Empty tanks add nothing.
                entry.merge("amount", stack.getAmount(), Integer::sum);
                entry.merge("capacity", h.getTankCapacity(tank), Integer::sum);
            }
        }
        return out;
    }

    /** Every distinct item handler on the sub-level. */
    public static List<IItemHandler> items(ServerSubLevel sub) {
        final List<IItemHandler> out = new ArrayList<>();
        // Uses an identity set because the same handler object can be returned for more than one
        // block. Duplicates are detected by reference, not by equals.
        final Set<IItemHandler> seen = identitySet();
        for (BlockEntity be : reachable(sub, false, null)) {
            final IItemHandler handler = handlerOf(sub, be);
            if (handler != null && seen.add(handler)) {
                out.add(handler);
            }
        }
        return out;
    }

    /** The modifiable item handlers on the sub-level, skipping portable storage interfaces. */
    public static List<IItemHandlerModifiable> exposedItems(ServerSubLevel sub) {
        final List<IItemHandlerModifiable> out = new ArrayList<>();
        final Set<IItemHandler> seen = identitySet();
        for (BlockEntity be : reachable(sub, true, null)) {
            final IItemHandler handler = handlerOf(sub, be);
            // Handlers that cannot be modified are left out, not wrapped.
            if (handler instanceof IItemHandlerModifiable modifiable && seen.add(modifiable)) {
                out.add(modifiable);
            }
        }
        return out;
    }

    /** Every distinct fluid handler on the sub-level. */
    public static List<IFluidHandler> fluids(ServerSubLevel sub) {
        return fluids(sub, /*skipInterfaces*/ false);
    }

    /** The fluid handlers on the sub-level, skipping portable storage interfaces. */
    public static List<IFluidHandler> exposedFluids(ServerSubLevel sub) {
        return fluids(sub, /*skipInterfaces*/ true);
    }

    private static List<IFluidHandler> fluids(ServerSubLevel sub, boolean skipInterfaces) {
        final List<IFluidHandler> out = new ArrayList<>();
        final Set<IFluidHandler> seen = identitySet();
        for (BlockEntity be : reachable(sub, skipInterfaces, null)) {
            // The side is null, so the handler is queried without a face.
            final IFluidHandler handler = sub.getLevel().getCapability(
                    Capabilities.FluidHandler.BLOCK, be.getBlockPos(), null);
            if (handler != null && seen.add(handler)) {
                out.add(handler);
            }
        }
        return out;
    }

    /**
     * Inserts the stack into the carriage's storage; the stack is shrunk to what did not fit.
     *
     * @param skipPos a block position to leave out, or {@code null}
     * @return true when the whole stack was inserted
     */
    public static boolean insert(ServerSubLevel sub, @Nullable BlockPos skipPos, ItemStack stack) {
        // Null or empty input reports false, even though there was nothing to insert.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        for (BlockEntity be : reachable(sub, true, skipPos)) {
            final IItemHandler handler = handlerOf(sub, be);
            if (handler == null) {
                continue;
            }
            // The handler receives a copy, so the caller's stack changes only through setCount.
            // Handlers are filled in the order reachable returns them.
            final ItemStack left = ItemHandlerHelper.insertItemStacked(handler, stack.copy(), false);
            stack.setCount(left.getCount());
            if (stack.isEmpty()) {
                return true;
            }
        }
        // Reached after a partial insert; the stack then holds what did not fit.
        return false;
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * The block entities on the sub-level to query. The left half of a double chest is skipped so
     * the chest is only counted once; {@code skipInterfaces} drops portable storage interfaces.
     */
    private static List<BlockEntity> reachable(ServerSubLevel sub, boolean skipInterfaces, @Nullable BlockPos skipPos) {
        final List<BlockEntity> out = new ArrayList<>();
        // A missing or removed sub-level yields no block entities, so every query on it comes back
        // empty.
        if (sub == null || sub.isRemoved()) {
            return out;
        }
        for (BlockEntity be : SubLevelBlocks.blockEntities(sub)) {
            if (skipInterfaces && be instanceof PortableStorageInterfaceBlockEntity) {
                continue;
            }
            final BlockState state = be.getBlockState();
            // Only the left half of a double chest is dropped, so the chest's inventory is reached
            // through one block only.
            if (be instanceof ChestBlockEntity && state.hasProperty(ChestBlock.TYPE)
                    && state.getValue(ChestBlock.TYPE) == ChestType.LEFT) {
                continue;
            }
            // equals(null) is false, so a null skipPos leaves every block in.
            if (be.getBlockPos().equals(skipPos)) {
                continue;
            }
            out.add(be);
        }
        return out;
    }

    @Nullable
    private static IItemHandler handlerOf(ServerSubLevel sub, BlockEntity be) {
        final ServerLevel level = sub.getLevel();
        return level.getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), null);
    }
}
