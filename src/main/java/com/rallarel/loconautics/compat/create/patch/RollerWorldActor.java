package com.rallarel.loconautics.compat.create.patch;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.compat.create.psi.SablePsiHandlers;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.rallarel.loconautics.trainphysics.actors.TrainActorDrops;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.item.ItemHelper;
import com.simibubi.create.foundation.utility.BlockHelper;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Roller actor for moving trains.
 *
 * <p>Using world-frame motion detection like the {@link HarvesterWorldActor}, this system handles:
 * <ul>
 *     <li>Paving the floor ahead of the roller with the block from its filter.</li>
 *     <li>Clearing obstacles above the paved floor.</li>
 * </ul>
 * Gated by {@link LoconauticsConfig#enableRollerPatch}.
 */
public final class RollerWorldActor {

    /**
     * Highest cell index above the paved floor that gets cleared (0 is the floor itself).
     */
    static final int HEADROOM_CLEAR_DEPTH = 2;

    /**
     * Roller mode that clears headroom.
     */
    private static final int TUNNEL_PAVE_MODE = 0;

    /**
     * Last world-space centre of each roller, keyed by posKey. WorldActorUtil.advanced overwrites
     * the entry on every call, and invalidate drops entries for a removed sub-level.
     */
    private static final Map<Long, Vec3> lastCenter = new HashMap<>();

    /**
     * Runs every physics step. Sub-levels that are removed, are ghost wheel bodies, or belong to a
     * derailed train are skipped. Sub-levels with no registered train are still processed.
     */
    public static void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        ServerLevel level = system.getLevel();
        if (!LoconauticsConfig.enableRollerPatch.get()) return;

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        for (SubLevelAccess access : container.getAllSubLevels()) {
            if (!(access instanceof ServerSubLevel sub)) continue;
            if (sub.isRemoved()) continue;
            if (GhostWheelBodies.isWheelBody(sub.getUniqueId())) continue;
            SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
            if (train != null && train.isDerailed()) continue;

            for (RollerBlockEntity roller : SubLevelBlocks.findAll(sub, RollerBlockEntity.class)) {
                tick(roller, sub, level);
            }
        }
    }

    private static void tick(RollerBlockEntity roller, ServerSubLevel sub, ServerLevel world) {
        BlockState state = roller.getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return;
        Direction localFacing = state.getValue(HorizontalDirectionalBlock.FACING);
        BlockPos localPos = roller.getBlockPos();

        // Runs before the disabled check, so a disabled roller keeps its recorded centre current.
        // When it is re-enabled, it compares against a fresh position rather than an old one.
        WorldActorUtil.ForwardMotion moved = WorldActorUtil.advanced(sub, localPos, localFacing, lastCenter);
        if (moved == null) return;

        Direction up = moved.worldUp();
        // The sample point is half a block ahead of the roller centre and two blocks below it. For
        // a roller at local (0,5,0) facing south: (0.5,5.5,0.5) becomes (0.5,3.5,1.0). That point
        // is then posed into world space and floored to a cell.
        Vec3 localFloor = Vec3.atCenterOf(localPos).add(
                localFacing.getStepX() * 0.5, -2.0, localFacing.getStepZ() * 0.5);
        BlockPos floor = BlockPos.containing(sub.logicalPose().transformPosition(localFloor));

        // Skip disabled rollers
        if (TrainActorControls.isDisabled(roller)) return;

        // Never work on a ghost wheel body
        if (GhostWheelBodies.isWheelBodyAt(world, floor)) return;

        // Resolve the paving block once per pass from the operator's filter.
        BlockState paveWith = resolvePavingBlock(roller);
        // An empty filter, a non-block item or air all disable paving. Headroom is still cleared
        // in tunnel mode.
        boolean canPave = paveWith != null && !paveWith.isAir();

        // Clear the headroom block(s) above the floor.
        if (roller.mode.getValue() == TUNNEL_PAVE_MODE) {
            // Clear the floor cell too when it can be paved this cycle
            int startingY = (canPave && hasPavingItem(sub, roller)) ? 0 : 1;
            // The floor cell (index 0) is dug out only when a matching item is present (simulated,
            // nothing taken). This way the floor is not removed unless it can be refilled in the
            // same pass. With no paving block, null makes clearing treat the floor as nothing
            // special.
            clearHeadroom(world, localPos, floor, up, startingY, canPave ? paveWith : null);
        }

        // Stop if we don't have a target block to pave
        if (!canPave) return;

        // Bail if already paved
        if (world.getBlockState(floor).is(paveWith.getBlock())) return;

        // Consume a paving item from the carriage's inventory if we have it
        if (!consumePavingItem(sub, roller)) return;

        // Clearing runs before this, so a floor broken at index 0 is refilled in the same pass.
        // The item is consumed only after the already-paved bail-out, so an existing paved floor
        // costs nothing.
        pave(world, floor, paveWith);
    }

    /**
     * Clears the cells up to {@link #HEADROOM_CLEAR_DEPTH} above {@code floor} along {@code up} so the
     * train's hull has clearance.
     *
     * @param startingY Index to start clearing at (0 includes the floor cell itself)
     */
    private static void clearHeadroom(ServerLevel world, BlockPos rollerPos, BlockPos floor, Direction up,
                                      int startingY, BlockState paveWith) {
        // Inclusive bound: from index 0 this visits three cells (floor, +1, +2); from index 1 it
        // visits two.
        for (int k = startingY; k <= HEADROOM_CLEAR_DEPTH; k++) {
            BlockPos cell = floor.relative(up, k);
            // Skip swept wheel bodies, otherwise we would shear away the train's own wheels
            if (GhostWheelBodies.isWheelBodyAt(world, cell)) continue;

            BlockState cs = world.getBlockState(cell);
            // Leave the floor alone if it's already the paved block
            if (k == 0 && paveWith != null && cs.is(paveWith.getBlock())) continue;

            if (canBreak(world, cell, cs)) breakInto(world, rollerPos, cell, cs);
        }
    }

    /**
     * Gate for breaking a cell: hardness, collision, track and portal-neighbour checks.
     */
    private static boolean canBreak(ServerLevel world, BlockPos pos, BlockState state) {
        // Uses Create's breakability rule, fed with this cell's hardness.
        if (!BlockBreakingKineticBlockEntity.isBreakable(state, state.getDestroySpeed(world, pos))) {
            return false;
        }
        // Cells with no collision shape are never broken.
        if (state.getCollisionShape(world, pos).isEmpty()) {
            return false;
        }
        // Create track blocks are never broken.
        if (AllTags.AllBlockTags.TRACKS.matches(state)) return false;
        // A cell touching a portal block on any of its six sides is kept.
        for (Direction d : Direction.values()) {
            if (world.getBlockState(pos.relative(d)).is(BlockTags.PORTALS)) return false;
        }
        return true;
    }

    /**
     * Breaks a cell. Some drops are randomly discarded; kept ones go to the train's storage or into the world.
     */
    private static void breakInto(ServerLevel world, BlockPos rollerPos, BlockPos pos, BlockState state) {
        // Blocks tagged as needing a stone, iron or diamond tool are still destroyed, but all
        // their drops are discarded.
        boolean noHarvest = state.is(BlockTags.NEEDS_IRON_TOOL)
                || state.is(BlockTags.NEEDS_STONE_TOOL)
                || state.is(BlockTags.NEEDS_DIAMOND_TOOL);
        Vec3 cp = Vec3.atCenterOf(pos);
        BlockHelper.destroyBlock(world, pos, 1f, stack -> {
            // Empty stacks are ignored. Each remaining stack is kept with a one-in-two chance.
            if (stack.isEmpty() || noHarvest || world.random.nextBoolean()) return;
            // A true return means the stack was stored. Otherwise it spawns at the broken cell's
            // centre with the normal pickup delay.
            if (TrainActorDrops.depositInPlace(world, rollerPos, stack)) return;
            ItemEntity e = new ItemEntity(world, cp.x, cp.y, cp.z, stack);
            e.setDefaultPickUpDelay();
            world.addFreshEntity(e);
        });
    }

    /**
     * Pave only a breakable floor that isn't already paved
     */
    private static void pave(ServerLevel world, BlockPos pos, BlockState paveWith) {
        BlockState cs = world.getBlockState(pos);
        if (cs.is(paveWith.getBlock())) return;
        // Negative hardness marks an unbreakable block, which is never replaced.
        if (cs.getDestroySpeed(world, pos) < 0) return;
        // Overwrites whatever is in the cell without producing drops, including collision-less
        // blocks that clearing skips.
        world.setBlockAndUpdate(pos, paveWith);
    }

    /**
     * Pull one paving item of the operator's chosen filter from the carriage's inventory.
     */
    private static boolean consumePavingItem(ServerSubLevel sub, RollerBlockEntity roller) {
        // Removes exactly one matching item.
        return extractPavingItem(sub, roller, false);
    }

    /**
     * Simulate extracting one paving item (no state change).
     */
    private static boolean hasPavingItem(ServerSubLevel sub, RollerBlockEntity roller) {
        return extractPavingItem(sub, roller, true);
    }

    /**
     * Helper to extract a paving item from the carriage inventory.
     */
    private static boolean extractPavingItem(ServerSubLevel sub, RollerBlockEntity roller, boolean simulate) {
        // Matching needs the same item and the same components as the filter stack. With no filter
        // or an empty filter, nothing is extracted.
        FilteringBehaviour filter = roller.getBehaviour(FilteringBehaviour.TYPE);
        if (filter == null) return false;
        ItemStack wanted = filter.getFilter();
        if (wanted.isEmpty()) return false;

        // The empty callback means paving extractions trigger no transfer notification.
        IItemHandlerModifiable items = SablePsiHandlers.carriageItems(sub, () -> {
        });

        ItemStack extracted = ItemHelper.extract(items,
                (ItemStack s) -> ItemStack.isSameItemSameComponents(s, wanted),
                1, simulate);

        return !extracted.isEmpty();
    }

    /**
     * The operator's chosen paving block, from the roller's filter.
     */
    private static BlockState resolvePavingBlock(RollerBlockEntity roller) {
        FilteringBehaviour filter = roller.getBehaviour(FilteringBehaviour.TYPE);
        if (filter == null) return null;
        ItemStack held = filter.getFilter();
        if (held.isEmpty()) return null;
        if (!(held.getItem() instanceof BlockItem bi)) return null;
        // Always the block's default state, so directional properties are not taken from the item.
        return bi.getBlock().defaultBlockState();
    }

    public static void invalidate(UUID worldUuid) {
        WorldActorUtil.invalidate(lastCenter, worldUuid);
    }

}
