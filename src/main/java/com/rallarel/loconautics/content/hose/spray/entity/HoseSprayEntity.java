/*
 * Defines a short-lived server-side projectile that carries a fluid stack along a ballistic path.
 * Each tick it adds gravity and drag, then tests entities and then blocks along that tick's
 * segment. Any entity hit, or an armed block hit, removes it. The interaction for its fluid is
 * looked up anew each tick, so a reload that removes the binding ends the spray on its next tick.
 * Entities near the launch point at the first tick and blocks within the arming radius cannot end
 * it.
 */
package com.rallarel.loconautics.content.hose.spray.entity;

import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteraction;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * 软管喷射实体: 只作命中判定, 沿飞行路线对方块施 onBlock, 对实体施 onEntity, 命中即移除.<p>
 * 运动 (仅服务端): 每 tick 施 {@value GRAVITY} 重力、乘 {@value DRAG} 阻力, 最多存活 {@value SAFETY_MAX_AGE} tick.
 */
public class HoseSprayEntity extends Entity {

    private static final double GRAVITY = 0.013999999999999999;
    private static final double DRAG = 0.9;
    /** 存活上限 (tick), 到期即移除. */
    private static final int SAFETY_MAX_AGE = 20 * 3;
    /** 射点周围的盲区 (距离平方): 盲区内撞上方块不会终止喷射. */
    private static final double ARM_DISTANCE_SQ = 1.0;
    /**
     * Sampling interval along the segment in blocks. It keeps fast sprays from skipping over
     * cells.
     */
    private static final double SWEEP_STEP = 0.25;
    /** 实体命中判定的包围盒外扩 (方块). */
    private static final double HIT_MARGIN = 0.3;

    /**
     * Holds a copy of the launch stack, so later changes to the caller's stack do not affect it.
     */
    private FluidStack fluid = FluidStack.EMPTY;
    private float power = 0.5f;
    private int age;
    /** 首 tick 时身边已有的实体, 本喷射体不会命中它们 */
    private final Set<UUID> ignored = new HashSet<>();
    /**
     * Stays null unless set by launch. When it is null, every block hit counts as armed.
     */
    @Nullable private Vec3 origin;
    /**
     * Stored as a UUID and resolved each tick, so a shooter who has left or died simply yields no
     * attacker.
     */
    @Nullable private UUID attacker;

    public HoseSprayEntity(EntityType<? extends HoseSprayEntity> type, Level level) {
        super(type, level);
    }

    /**
     * @param origin 射点 (世界坐标)
     * @param dir    初速方向 (单位化后施加, 近零向量时改为向下)
     * @param power  喷射强度, 初速 0.3 + 0.3·power 方块/tick
     */
    public static HoseSprayEntity launch(ServerLevel level, Vec3 origin, Vec3 dir, FluidStack fluid, float power,
                                         @Nullable UUID attacker) {
        HoseSprayEntity e = new HoseSprayEntity(HoseSprayEntities.HOSE_SPRAY.get(), level);
        e.setPos(origin.x, origin.y, origin.z);
        e.origin = origin;
        e.attacker = attacker;
        // For example, power 1 gives 0.6 blocks per tick and power 0.5 gives 0.45.
        double speed = 0.3 + 0.3 * (double) power;
        Vec3 d = dir.lengthSqr() < 1.0e-9 ? new Vec3(0, -1, 0) : dir.normalize();
        e.setDeltaMovement(d.scale(speed));
        e.fluid = fluid.copy();
        e.power = power;
        level.addFreshEntity(e);
        return e;
    }

    public boolean isPushedByFluid() { return false; }
    public boolean displayFireAnimation() { return false; }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;

        HoseSprayInteraction interaction;
        // The age is incremented before any check, so the first server tick sees age 1. The spray
        // is removed past 60 ticks, with an empty fluid, below the world's minimum build height,
        // or when no interaction exists for the fluid.
        if (++this.age > SAFETY_MAX_AGE || this.fluid.isEmpty() || this.getY() < this.level().getMinBuildHeight()
                || (interaction = HoseSprayInteractions.get(this.fluid)) == null) {
            discard();
            return;
        }
        ServerLevel slevel = (ServerLevel) this.level();

        // 首 tick: 记下盲区内已有的实体
        if (this.age == 1) {
            // Inflating by sqrt(1) adds one block on each side around the spray's own box.
            for (Entity e : slevel.getEntities(this, getBoundingBox().inflate(Math.sqrt(ARM_DISTANCE_SQ)),
                    HoseSprayEntity::canBeSprayed)) {
                this.ignored.add(e.getUUID());
            }
        }

        // 施重力与阻力, 得出本 tick 的飞行线段
        Vec3 from = this.position();
        // Gravity is added before drag is applied. From (0.6, 0, 0) one tick gives (0.54, -0.0126,
        // 0), and that new velocity is the step taken this tick.
        Vec3 v = this.getDeltaMovement().add(0, -GRAVITY, 0).scale(DRAG);
        this.setDeltaMovement(v);
        Vec3 to = from.add(v);

        // Both sweeps always run, so block interactions along the segment still fire in a tick
        // where an entity was hit.
        boolean hitEntity = hitEntitiesAlong(slevel, interaction, from, to);
        Vec3 hitBlock = sweepBlocks(slevel, interaction, from, to, v);
        if (hitBlock != null || hitEntity) {
            discard();
            return;
        }
        // The entity only moves when it survives the tick.
        this.setPos(to.x, to.y, to.z);
    }

    /** 沿线步进方块, 返回第一处命中位置, 无命中 null. */
    @Nullable
    private Vec3 sweepBlocks(ServerLevel slevel, HoseSprayInteraction interaction, Vec3 from, Vec3 to, Vec3 v) {
        // For example, a speed of 0.54 gives ceil(2.16) = 3 sample points. There is always at
        // least one, so even a near-zero step is sampled.
        int steps = Math.max(1, (int) Math.ceil(v.length() / SWEEP_STEP));
        BlockPos last = BlockPos.containing(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            BlockPos cell = BlockPos.containing(p);
            // Samples in the same cell are skipped, so each new cell gets onBlock at most once per
            // tick. The starting cell never gets it.
            if (cell.equals(last)) continue;
            Direction dir = stepDir(last, cell, v);
            last = cell;
            boolean armed = origin == null || p.distanceToSqr(origin) > ARM_DISTANCE_SQ;
            // onBlock runs even inside the arming radius, so its effects still happen there. Only
            // a true result from an armed point stops the sweep.
            if (interaction.onBlock(slevel, cell, slevel.getBlockState(cell), dir, fluid, power) && armed) {
                return p;
            }
        }
        return null;
    }

    /** 对线段经过的实体施 onEntity, 有任一命中即返回 true. */
    private boolean hitEntitiesAlong(ServerLevel slevel, HoseSprayInteraction interaction, Vec3 from, Vec3 to) {
        // The box spans the whole segment plus the margin, to pre-filter candidates before the
        // exact test.
        AABB sweep = new AABB(from, to).inflate(HIT_MARGIN);
        boolean hit = false;
        LivingEntity who = this.attacker != null && slevel.getEntity(this.attacker) instanceof LivingEntity living ? living : null;
        for (Entity e : slevel.getEntities(this, sweep, cand ->
                canBeSprayed(cand) && !this.ignored.contains(cand.getUUID()))) {
            AABB box = e.getBoundingBox().inflate(HIT_MARGIN);
            // An entity counts only if its inflated box holds either endpoint or the segment
            // crosses it. Every such entity is sprayed in the same tick, not just the nearest.
            if (!box.contains(from) && !box.contains(to) && !box.clip(from, to).isPresent()) continue;
            interaction.onEntity(slevel, e, this.fluid, this.power, who);
            hit = true;
        }
        return hit;
    }

    private static boolean canBeSprayed(Entity e) {
        // Other spray entities are excluded, so sprays never hit each other.
        return e.isAlive() && !e.isSpectator() && !(e instanceof HoseSprayEntity);
    }

    /** 进入新格子的方向 (相邻步直接取差值, 跨对角时按速度主轴取). */
    private static Direction stepDir(BlockPos from, BlockPos to, Vec3 v) {
        int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
        // A sample that lands in a cell differing on more than one axis, such as (1, 1, 0), gets
        // its face from the velocity instead.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) != 1) return nearestDir(v);
        return Direction.fromDelta(dx, dy, dz);
    }

    private static Direction nearestDir(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        // Ties favour the vertical axis, then x over z. For example, v = (0.3, -0.3, 0) gives
        // DOWN.
        if (ay >= ax && ay >= az) return v.y < 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return v.x < 0 ? Direction.WEST : Direction.EAST;
        return v.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * There is no synced data and nothing to save, which matches the noSave entity type.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
