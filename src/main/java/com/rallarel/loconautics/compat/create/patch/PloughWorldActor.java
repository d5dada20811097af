/*
 * On every physics tick, makes each plough on a moving sub-level break the block in the world cell
 * it occupies and till the block beneath that cell. onPhysicsTick walks the live, non-wheel server
 * sub-levels and gets their plough positions from a per-sub-level cache that is rebuilt by a full
 * block sweep. For each plough, tick asks WorldActorUtil whether the plough has advanced, then
 * skips it if it is redstone-locked or disabled by the train's controls, and otherwise calls
 * breakAhead and till. The static maps known and lastCenter are shared across ticks, and
 * invalidate clears both for one sub-level.
 */
package com.rallarel.loconautics.compat.create.patch;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.rallarel.loconautics.trainphysics.actors.TrainActorDrops;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.contraptions.actors.plough.PloughBlock;
import com.simibubi.create.content.trains.track.FakeTrackBlock;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.foundation.utility.BlockHelper;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lets ploughs riding a moving sub-level break blocks ahead of them and till the ground below,
 * on every physics tick.
 */
public final class PloughWorldActor {

    /**
     * Per-plough position history handed to WorldActorUtil.advanced on each tick and cleared per
     * sub-level through WorldActorUtil.invalidate.
     */
    private static final Map<Long, Vec3> lastCenter = new HashMap<>();
    /** Where each sub-level's plough blocks are, rescanned on a timer. */
    private static final Map<UUID, Ploughs> known = new HashMap<>();
    /** A rescan sweeps every block, so it is done rarely. */
    private static final long RESCAN_TICKS = 40;

    /**
     * Runs once per physics step. The config switch and the container lookup let the whole pass
     * end early before any sub-level is visited.
     */
    public static void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        ServerLevel level = system.getLevel();
        if (!LoconauticsConfig.enablePloughPatch.get())
            return;

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
            return;

        for (SubLevelAccess access : container.getAllSubLevels()) {
            // Only server-side sub-levels are processed; any other SubLevelAccess is skipped.
            if (!(access instanceof ServerSubLevel subLevel))
                continue;
            if (subLevel.isRemoved())
                continue;
            // Ghost wheel bodies are skipped as carriers, so ploughs are looked for only on the
            // train's real sub-levels.
            if (GhostWheelBodies.isWheelBody(subLevel.getUniqueId()))
                continue;

            // World game time serves as the clock for the plough cache.
            for (BlockPos localPos : ploughsOf(subLevel, level.getGameTime())) {
                var state = subLevel.getLevel().getBlockState(localPos);
                tick(localPos, state, subLevel, level);
            }
        }
    }

    private static List<BlockPos> ploughsOf(ServerSubLevel s, long now) {
        var held = known.get(s.getUniqueId());
        // The cache is reused only if it is less than RESCAN_TICKS old and every listed plough is
        // still present. For example, a scan at tick 100 is reused at tick 120 (20 < 40) and
        // redone at tick 140. The scanned <= now check forces a rescan if game time has moved
        // backwards; without it the negative age would keep a stale list forever. Ploughs placed
        // after a scan are found only at the next rescan.
        if (held != null
            && held.scanned <= now
            && now - held.scanned < RESCAN_TICKS
            && stillPloughs(s, held.positions))
            return held.positions;

        List<BlockPos> found = new ArrayList<>();
        // Full sweep of the sub-level; each position is stored with immutable() so the cached list
        // keeps its own copy.
        SubLevelBlocks.forEachBlock(s, (pos, st) -> {
            if (st.getBlock() instanceof PloughBlock)
                found.add(pos.immutable());
            return true;
        });
        // Empty results are cached as well, so a sub-level with no ploughs is swept only once
        // every RESCAN_TICKS.
        known.put(s.getUniqueId(), new Ploughs(now, found));
        return found;
    }

    /**
     * Cheap check that the cache is still right: a removed plough forces an immediate rescan.
     */
    private static boolean stillPloughs(ServerSubLevel s, List<BlockPos> positions) {
        // An empty list passes this check, so a sub-level with no ploughs keeps its cache until it
        // expires.
        for (BlockPos pos : positions) {
            if (!(s.getLevel().getBlockState(pos).getBlock() instanceof PloughBlock))
                return false;
        }
        return true;
    }

    /**
     * Scan time plus the plough positions found at that time, in sub-level local coordinates.
     */
    private record Ploughs(long scanned, List<BlockPos> positions) {}

    private static void tick(BlockPos localPos, BlockState state, ServerSubLevel subLevel, ServerLevel world) {
        // A block without a horizontal facing has no forward direction, so it is ignored.
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING))
            return;

        Direction localFacing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Motion is measured before the lock and control checks, so advanced is still called for
        // ploughs that are locked or disabled. A null result means there is no forward progress,
        // and nothing happens.
        WorldActorUtil.ForwardMotion moved = WorldActorUtil.advanced(subLevel, localPos, localFacing, lastCenter);
        if (moved == null)
            return;

        Vec3 worldCenter = moved.worldCenter();
        Direction worldUp = moved.worldUp();

        // Skip while the plough's redstone lock is engaged.
        if (isLocked(localPos, subLevel))
          return;

        // Skip while the train's controls have this actor disabled.
        if (TrainActorControls.isDisabled(subLevel.getLevel(), localPos, state))
          return;

        // The break target is the world cell containing the plough's centre, and the till target
        // is one cell against worldUp, which follows the sub-level's tilt. For example, a centre
        // at (10.4, 64.7, -3.2) floors to (10, 64, -4), and with worldUp = UP the till target is
        // (10, 63, -4).
        BlockPos ahead = BlockPos.containing(worldCenter);

        // Never break into a ghost wheel body.
        if (!GhostWheelBodies.isWheelBodyAt(world, ahead))
          breakAhead(world, subLevel, localPos, ahead);

        BlockPos below = ahead.relative(worldUp.getOpposite());

        // Never till under a ghost wheel body.
        if (GhostWheelBodies.isWheelBodyAt(world, below))
          return;

        till(world, below, worldCenter);
    }

    private static void breakAhead(ServerLevel world, ServerSubLevel subLevel, BlockPos localPos, BlockPos target) {
        BlockState toBreak = world.getBlockState(target);
        if (!canBreak(world, target, toBreak))
            return;

        // Each resulting drop stack reaches this callback, and empty stacks are ignored.
        BlockHelper.destroyBlock(world, target, 1, fortuneStack -> {
          if (fortuneStack.isEmpty())
              return;

          // Store the drop on the sub-level if possible, otherwise spill it where the block was.
          if (TrainActorDrops.depositInPlace(subLevel.getLevel(), localPos, fortuneStack))
              return;

          Vec3 spawn = Vec3.atCenterOf(target);
          ItemEntity drop = new ItemEntity(world, spawn.x, spawn.y, spawn.z, fortuneStack);
          // Gives the spilled item the normal pickup delay rather than allowing instant pickup.
          drop.setDefaultPickUpDelay();
          world.addFreshEntity(drop);
        });
    }

    /**
     * The checks run in order and the first match decides. Air, anything standing on farmland,
     * liquids and bubble columns are never broken. Track blocks are broken before the blacklist is
     * consulted. The blacklist beats the whitelist. Anything else is breakable only if it has no
     * collision shape.
     */
    private static boolean canBreak(Level world, BlockPos pos, BlockState stateThere) {
        if (stateThere.isAir())
            return false;
        // Leaves anything sitting on farmland, such as crops, in place so ploughing does not
        // uproot what it planted.
        if (world.getBlockState(pos.below()).getBlock() instanceof FarmBlock)
            return false;
        if (stateThere.getBlock() instanceof LiquidBlock)
            return false;
        if (stateThere.getBlock() instanceof BubbleColumnBlock)
            return false;
        if (stateThere.getBlock() instanceof ITrackBlock)
            return true;
        if (stateThere.getBlock() instanceof FakeTrackBlock)
            return false;
        if (AllTags.AllBlockTags.PLOUGH_BLACKLIST.matches(stateThere.getBlock()))
            return false;
        if (AllTags.AllBlockTags.PLOUGH_WHITELIST.matches(stateThere.getBlock()))
            return true;

        return stateThere.getCollisionShape(world, pos).isEmpty();
    }

    /** Uses a hoe on the block through the fake player. */
    private static void till(ServerLevel world, BlockPos pos, Vec3 hitVec) {
        BlockState state = world.getBlockState(pos);
        // Air is skipped, and so are unbreakable blocks, which report a negative destroy speed.
        if (state.isAir() || state.getDestroySpeed(world, pos) < 0)
            return;

        // get builds a new fake player on every call, and the hoe is a new stack each time, so
        // nothing carries over between tills.
        FakePloughPlayer fakePlayer = FakePloughPlayer.get(world);
        ItemStack hoe = new ItemStack(Items.DIAMOND_HOE);
        fakePlayer.setItemInHand(InteractionHand.MAIN_HAND, hoe);

        // The hit is placed at the plough's world centre and reports the top face as the one
        // clicked.
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, pos, false);
        UseOnContext ctx = new UseOnContext(world, fakePlayer, InteractionHand.MAIN_HAND, hoe, hit);

        // The result is ignored; whether the block is actually tilled depends on the hoe's own
        // rules for that block.
        hoe.useOn(ctx);
    }

    /** Reads the lock from the plough's own block entity. */
    private static boolean isLocked(BlockPos localPos, ServerSubLevel subLevel) {
        // The block entity is looked up in the sub-level's own level at the plough's local
        // position. A missing or non-plough block entity counts as unlocked.
        var be = subLevel.getLevel().getBlockEntity(localPos);
        if (be instanceof PloughBlockEntity ploughBE)
            return ploughBE.isLocked();
        return false;
    }

    /**
     * Drops both cached entries for a sub-level. Without this call, known keeps that sub-level's
     * plough list until a later check rejects it.
     */
    public static void invalidate(UUID subLevelId) {
        known.remove(subLevelId);
        WorldActorUtil.invalidate(lastCenter, subLevelId);
    }
}
