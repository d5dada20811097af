/*
 * Feeds fuel from a nine-slot inventory into the firebox above, one item per feed cycle. On each
 * server tick, rescan flood-fills the horizontally joined firebox blocks directly above. It takes
 * the first non-extension one with a FireboxBlockEntity as controller and decides whether this
 * stocker is primary. Only the primary stocker feeds, accepts docking and shows its fuel count on
 * goggles; other stockers under the same group report themselves as duplicates. Changes to primary
 * or controller are saved and synced to clients.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.common.dock.HorizontalDockPoint;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

public class FireboxStockerBlockEntity extends SmartBlockEntity implements IDockable, IHaveGoggleInformation {

    public static final int SLOTS = 9;

    /**
     * Ticks between feed attempts, so at most one item moves every 10 ticks.
     */
    private static final int FEED_TICKS = 10;
    /**
     * Caps how many firebox positions the flood fill collects, bounding the cost of the scan that
     * runs every tick.
     */
    private static final int MAX_FIREBOX_SEARCH = 64;

    /**
     * Only stacks that FireboxBlockEntity.isFuel accepts can enter, and every content change marks
     * the block entity dirty so it is saved.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return FireboxBlockEntity.isFuel(stack);
        }
    };

    /**
     * View that forwards everything to inventory except extraction, which always returns empty, so
     * users of inputHandler can add fuel but never take it out.
     */
    private final IItemHandler insertOnly = new IItemHandler() {
        @Override
        public int getSlots() {
            return inventory.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return inventory.isItemValid(slot, stack);
        }
    };

    /**
     * Set by onDocked and onUndocked; canDock uses it so only one dock is held at a time.
     */
    private boolean docked;
    /**
     * Recomputed every server tick by rescan and stored in NBT, so clients get it through read.
     */
    private boolean primary;
    @Nullable
    private BlockPos controllerPos;
    /**
     * Counts down each server tick; feeding happens when it reaches zero.
     */
    private int feedCooldown = FEED_TICKS;

    public FireboxStockerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only receive state through read; scanning and feeding run on the server alone.
        if (level == null || level.isClientSide) {
            return;
        }
        // Runs before the cooldown check so primary and controller stay current between feeds.
        rescan();
        // Pre-decrement from 10 means the feed runs on the tenth tick, then resets. Non-primary
        // stockers still count down and reset but skip the feed.
        if (--feedCooldown > 0) {
            return;
        }
        feedCooldown = FEED_TICKS;
        if (primary) {
            feedFirebox();
        }
    }

    private void rescan() {
        BlockPos found = null;
        List<BlockPos> group = fireboxGroup();
        for (BlockPos firebox : group) {
            BlockState state = level.getBlockState(firebox);
            // Breadth-first order starts at the block above this stocker, so the nearest
            // qualifying firebox wins; if none qualifies, found stays null.
            if (!state.getValue(FireboxBlock.EXTENSION) && level.getBlockEntity(firebox) instanceof FireboxBlockEntity) {
                found = firebox;
                break;
            }
        }
        boolean wasPrimary = primary;
        BlockPos wasController = controllerPos;
        controllerPos = found;
        // With no controller, primary is false even for a lone stocker.
        primary = found != null && isPrimaryStocker(group);
        // Syncs only on a change, so no update packet goes out on ticks where nothing changed.
        if (wasPrimary != primary || !Objects.equals(wasController, controllerPos)) {
            setChanged();
            sendData();
        }
    }

    // Among all stockers under the firebox group, the one with the lowest packed position is primary.
    private boolean isPrimaryStocker(List<BlockPos> group) {
        // The search starts at the block directly above this stocker, so whenever the group is
        // non-empty this stocker is one of the candidates and best cannot stay at Long.MAX_VALUE.
        long best = Long.MAX_VALUE;
        for (BlockPos firebox : group) {
            BlockPos below = firebox.below();
            if (level.getBlockEntity(below) instanceof FireboxStockerBlockEntity) {
                best = Math.min(best, below.asLong());
            }
        }
        return best == worldPosition.asLong();
    }

    /**
     * Breadth-first flood fill over horizontally adjacent BOILER_FIREBOX blocks in the layer
     * above. It returns an empty list when the block above isn't a firebox. Once 64 positions are
     * collected it stops, so fireboxes beyond that count take no part in choosing the controller
     * or the primary stocker.
     */
    private List<BlockPos> fireboxGroup() {
        List<BlockPos> found = new ArrayList<>();
        BlockPos start = worldPosition.above();
        if (!level.getBlockState(start).is(BoilerTags.BOILER_FIREBOX)) {
            return found;
        }
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        visited.add(start);
        frontier.add(start);
        while (!frontier.isEmpty() && found.size() < MAX_FIREBOX_SEARCH) {
            BlockPos current = frontier.poll();
            found.add(current);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = current.relative(dir);
                // visited.add returns false for positions already seen, and non-firebox neighbours
                // are also marked, so each position is checked only once.
                if (!visited.add(neighbor) || !level.getBlockState(neighbor).is(BoilerTags.BOILER_FIREBOX)) {
                    continue;
                }
                frontier.add(neighbor);
            }
        }
        return found;
    }

    @Nullable
    private FireboxBlockEntity controller() {
        if (controllerPos == null) {
            return null;
        }
        return level.getBlockEntity(controllerPos) instanceof FireboxBlockEntity be ? be : null;
    }

    /**
     * Moves a single item from the first non-empty slot. If the firebox cannot take that item, the
     * method returns without trying later slots this cycle.
     */
    private void feedFirebox() {
        FireboxBlockEntity firebox = controller();
        if (firebox == null) {
            return;
        }
        ItemStackHandler target = firebox.getInventory();
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack one = stack.copyWithCount(1);
            // The simulated insert guarantees the real insert fully succeeds before the item is
            // extracted, so nothing is lost or duplicated.
            if (!ItemHandlerHelper.insertItem(target, one, true).isEmpty()) {
                return;
            }
            ItemHandlerHelper.insertItem(target, one, false);
            inventory.extractItem(slot, 1, false);
            // The firebox's inventory changed from outside, so it is marked dirty here.
            firebox.setChanged();
            return;
        }
    }

    private Direction dockFace() {
        return getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    private Vec3 dockAnchorLocal() {
        return HorizontalDockPoint.anchorLocal(this, dockFace(), dockSeatOffset());
    }

    @Override
    public Vec3 getDockPoint() {
        return HorizontalDockPoint.worldPoint(this, dockAnchorLocal());
    }

    @Override
    public Quaterniond getDockOrientation() {
        return HorizontalDockPoint.orientation(dockFace());
    }

    @Override
    public double dockRadius() {
        return 0.75;
    }

    @Override
    public double dockSeatOffset() {
        return 1.0;
    }

    /**
     * Only the primary stocker docks, and only while nothing is already docked.
     */
    @Override
    public boolean canDock() {
        return primary && !docked;
    }

    @Override
    public void onDocked() {
        docked = true;
        setChanged();
    }

    @Override
    public void onUndocked() {
        docked = false;
        setChanged();
    }

    @Override
    @Nullable
    public IFluidHandler getDockedFluidHandler() {
        return null;
    }

    @Override
    @Nullable
    public IItemHandler getDockedItemHandler() {
        // The full inventory rather than insertOnly, so a docked party can also extract.
        return inventory;
    }

    @Override
    public boolean allowsItem(ItemStack stack) {
        return FireboxBlockEntity.isFuel(stack);
    }

    public IItemHandler inputHandler() {
        return insertOnly;
    }

    public boolean isPrimary() {
        return primary;
    }

    public SimpleContainer dropContents() {
        // Fresh container the same size as the inventory, filled slot for slot.
        SimpleContainer container = new SimpleContainer(inventory.getSlots());
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            container.setItem(slot, inventory.getStackInSlot(slot));
        }
        return container;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        LoconauticsLang.translate("gui.goggles.stocker_stats").forGoggles(tooltip);
        if (controllerPos == null) {
            LoconauticsLang.translate("gui.goggles.stocker_no_firebox").style(ChatFormatting.RED).forGoggles(tooltip);
            return true;
        }
        if (!primary) {
            LoconauticsLang.translate("gui.goggles.stocker_duplicate").style(ChatFormatting.RED).forGoggles(tooltip);
            return true;
        }
        // Sums item counts over all slots; slots of 64, 64 and 10 show 138.
        int held = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            held += inventory.getStackInSlot(slot).getCount();
        }
        LoconauticsLang.translate("gui.goggles.stocker_fuel").style(ChatFormatting.GRAY).forGoggles(tooltip);
        LoconauticsLang.builder().text(String.valueOf(held)).style(ChatFormatting.WHITE).forGoggles(tooltip, 1);
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Controller is written only when set; read treats a missing key as null.
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.putBoolean("Docked", docked);
        tag.putBoolean("Primary", primary);
        if (controllerPos != null) {
            tag.putLong("Controller", controllerPos.asLong());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        docked = tag.getBoolean("Docked");
        primary = tag.getBoolean("Primary");
        controllerPos = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
    }
}
