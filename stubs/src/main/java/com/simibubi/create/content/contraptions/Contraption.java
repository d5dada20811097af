// Stand-in for Create: com.simibubi.create.content.contraptions.Contraption.
package com.simibubi.create.content.contraptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A group of blocks moved together: their states by local position, and their storage. Assembly starts
 * at the anchor and takes in every block glued to one already taken.
 */
public class Contraption {
    public BlockPos anchor = BlockPos.ZERO;
    public boolean hasUniversalCreativeCrate;
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected final MountedStorageManager storage = new MountedStorageManager();
    protected final List<MovementContext> actors = new ArrayList<>();
    private ContraptionWorld world;

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public ContraptionWorld getContraptionWorld() {
        if (world == null)
            world = new ContraptionWorld(this);
        return world;
    }

    /** The actor blocks taken in (those with a movement behaviour), each with its context. */
    public List<MovementContext> getActors() {
        return actors;
    }

    public MountedStorageManager getStorage() {
        return storage;
    }

    /** Collects the structure from the anchor outward; too many blocks fail the assembly. */
    public boolean searchMovedStructure(Level world, BlockPos pos, @Nullable Direction forcedDirection) throws AssemblyException {
        Queue<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        anchor = pos;
        frontier.add(pos);
        for (int limit = 100000; limit > 0; limit--) {
            if (frontier.isEmpty())
                return true;
            if (!moveBlock(world, forcedDirection, frontier, visited))
                return false;
        }
        throw new AssemblyException("structureTooLarge");
    }

    /** Takes the next block of the frontier and queues the neighbours glued to it. */
    protected boolean moveBlock(Level world, @Nullable Direction forcedDirection, Queue<BlockPos> frontier,
                                Set<BlockPos> visited) throws AssemblyException {
        BlockPos pos = frontier.poll();
        if (pos == null || !visited.add(pos))
            return true;
        if (!world.isLoaded(pos))
            throw new AssemblyException("chunkNotLoaded", pos.getX(), pos.getY(), pos.getZ());
        BlockState state = world.getBlockState(pos);
        // Only air is left out here and no block is refused; Create skips blocks that need no
        // movement and fails with unmovableBlock for blocks that may not move.
        if (state.isAir())
            return true;
        BlockPos local = pos.subtract(anchor);
        BlockEntity be = world.getBlockEntity(pos);
        CompoundTag data = be == null ? null : be.saveWithoutMetadata(world.registryAccess());
        blocks.put(local, new StructureTemplate.StructureBlockInfo(local, state, data));
        // An inventory goes along as mounted storage, its items taken out of the block.
        IItemHandler items = be == null ? null : world.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (items != null) {
            ItemStackHandler mounted = new ItemStackHandler(items.getSlots());
            for (int slot = 0; slot < items.getSlots(); slot++)
                mounted.setStackInSlot(slot, items.extractItem(slot, items.getStackInSlot(slot).getCount(), false));
            storage.mount(mounted);
        }
        if (MovementBehaviour.REGISTRY.get(state) != null) {
            MovementContext context = new MovementContext();
            context.world = world;
            context.state = state;
            context.localPos = local;
            context.blockEntityData = data;
            context.contraption = this;
            actors.add(context);
        }
        Set<SuperGlueEntity> glue = new HashSet<>();
        // Only glued neighbours join here; Create also takes blocks attached to this one, such as
        // doors and buttons, and blocks held by slime or chassis.
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (!visited.contains(next) && !world.getBlockState(next).isAir()
                && SuperGlueEntity.isGlued(world, pos, side, glue))
                frontier.add(next);
        }
        return true;
    }
}
