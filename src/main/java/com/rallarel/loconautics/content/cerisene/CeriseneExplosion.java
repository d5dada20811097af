package com.rallarel.loconautics.content.cerisene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Cerisene explosion. The blast consumes the Cerisene Block, ignites flammable surroundings and
 * sets off any TNT in range, shoves entities away and sets them alight, then chains into any
 * Cerisene neighbour with a short per-block delay so the rupture spreads.
 */
public final class CeriseneExplosion {
    private CeriseneExplosion() {
    }

    /** The dimension whose cascade budget the cap charges, and its tick. */
    private static ResourceKey<Level> capDimension;

    /**
     * Game time is never negative, so the first chainTick always resets the counter.
     */
    private static long capTime = -1L;

    /**
     * Static, so it is shared by the whole server, and only the most recent dimension and tick
     * pair is tracked.
     */
    private static int capCount;

    /**
     * Detonates the Cerisene Block at the given position if it still holds one. The block is
     * consumed, effects play and entities are pushed, then every unprimed Cerisene neighbour is
     * primed and scheduled to join the chain.
     *
     * @param level the server level
     * @param pos   the position to detonate
     */
    public static void explode(ServerLevel level, BlockPos pos) {
        // The block may have been broken or replaced since this was scheduled; then nothing
        // happens.
        if (!(level.getBlockState(pos).getBlock() instanceof CeriseneBlock)) {
            return;
        }
        // Removed before anything else, so the neighbour scan and block updates cannot detonate
        // this position again. The blast centre is now air and may itself catch fire.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        effects(level, pos);
        // Chain: prime any neighbour and give it a short delay so the rupture spreads in time.
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            BlockState neighbor = level.getBlockState(next);
            // The PRIMED check schedules each block at most once, so the chain never loops back
            // through blocks already primed.
            if (neighbor.getBlock() instanceof CeriseneBlock && !neighbor.getValue(CeriseneBlock.PRIMED)) {
                // UPDATE_CLIENTS sends the change without notifying neighbours.
                level.setBlock(next, neighbor.setValue(CeriseneBlock.PRIMED, true), Block.UPDATE_CLIENTS);
                level.scheduleTick(next, neighbor.getBlock(), CeriseneTuning.CHAIN_DELAY_TICKS);
            }
        }
    }

    /**
     * Detonates a chained Cerisene Block once the spread cap allows. At most
     * {@link CeriseneTuning#MAX_EXPLOSIONS_PER_TICK} detonations go through here in one server tick
     * in one dimension; excess blocks wait a tick and retry, so a big chained detonation stays smooth.
     *
     * @param level the server level
     * @param pos   the position to detonate
     */
    public static void chainTick(ServerLevel level, BlockPos pos) {
        long time = level.getGameTime();
        // A new dimension or a new tick starts a fresh budget.
        if (capDimension != level.dimension() || capTime != time) {
            capDimension = level.dimension();
            capTime = time;
            capCount = 0;
        }
        // With a budget of 8, the ninth chained block in the same tick retries one tick later.
        // Direct calls to explode() bypass this cap.
        if (capCount >= CeriseneTuning.MAX_EXPLOSIONS_PER_TICK) {
            // Over budget: wait a tick, the block is still in place.
            level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
            return;
        }
        // Charged before detonating, even if explode() then finds no Cerisene Block.
        capCount++;
        explode(level, pos);
    }

    private static void effects(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.0F, 1.2F);
        // A single explosion puff, then a cloud of flame and smoke.
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 20, 0.4, 0.4, 0.4, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 8, 0.4, 0.4, 0.4, 0.02);
        igniteSurroundings(level, pos);
        pushEntities(level, center);
    }

    private static void igniteSurroundings(ServerLevel level, BlockPos pos) {
        int radius = CeriseneTuning.EFFECT_RADIUS;
        // Covers a (2r+1)³ cube: 125 positions at radius 2. betweenClosed reuses a mutable
        // position, hence immutable() below.
        for (BlockPos probe : BlockPos.betweenClosed(pos.offset(-radius, -radius, -radius),
                pos.offset(radius, radius, radius))) {
            BlockPos at = probe.immutable();
            BlockState state = level.getBlockState(at);
            // TNT in range is lit and removed.
            if (state.getBlock() instanceof TntBlock) {
                // Primes the TNT as vanilla fire does, with no face or igniter, then removes the
                // block.
                state.onCaughtFire(level, at, null, null);
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
                continue;
            }
            // Only air becomes fire, so no block is ever overwritten.
            if (!state.isAir() || !hasBurnableNeighbor(level, at)) {
                continue;
            }
            // Air next to something burnable catches fire.
            level.setBlockAndUpdate(at, BaseFireBlock.getState(level, at));
        }
    }

    private static boolean hasBurnableNeighbor(ServerLevel level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            BlockState state = level.getBlockState(next);
            // Blocks in the dimension's infiniburn tag count as burnable even when not flammable.
            if (state.isFlammable(level, next, dir.getOpposite())
                    || state.is(level.dimensionType().infiniburn())) {
                return true;
            }
        }
        return false;
    }

    private static void pushEntities(ServerLevel level, Vec3 center) {
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(CeriseneTuning.EFFECT_RADIUS + 1.0))) {
            // Shove the target away from the blast and set it alight.
            Vec3 away = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0).subtract(center);
            // An entity exactly at the centre would normalise a zero vector, so it is pushed
            // straight up instead.
            if (away.lengthSqr() < 1.0E-6) {
                away = new Vec3(0.0, 1.0, 0.0);
            }
            Vec3 push = away.normalize().scale(CeriseneTuning.KNOCKBACK);
            // Vertical push is halved plus a 0.1 lift; straight up that gives 0.35 × 0.5 + 0.1 =
            // 0.275. Strength does not fall off with distance.
            entity.push(push.x, push.y * 0.5 + 0.1, push.z);
            // Flags the velocity change so it is sent to the client, which players need to feel
            // the shove.
            entity.hurtMarked = true;
            entity.igniteForSeconds(CeriseneTuning.IGNITE_SECONDS);
        }
    }
}
