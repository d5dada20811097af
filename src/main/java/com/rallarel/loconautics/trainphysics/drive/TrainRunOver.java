package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class TrainRunOver {
    private static final ResourceKey<DamageType> RUN_OVER =
            ResourceKey.create(Registries.DAMAGE_TYPE, LoconauticsConstants.id("run_over"));
    /**
     * Minimum per-tick speed, of the train and relative to the entity, needed for a hit.
     */
    private static final double MIN_SPEED = 0.35;
    /**
     * Slack added around each body's world AABB and around the entity's box.
     */
    private static final double REACH = 0.3;
    /**
     * Chance that a player run over by a named train gets one of the rare death messages.
     */
    private static final float RARE_MESSAGE_CHANCE = 0.05F;

    /**
     * Translation keys of the rare death messages.
     */
    private static final String[] RARE_MESSAGES = {
            "death.attack.loconautics.run_over.right_of_way",
            "death.attack.loconautics.run_over.beneath",
            "death.attack.loconautics.run_over.jaywalking",
            "death.attack.loconautics.run_over.fined"
    };

    private TrainRunOver() {}

    /**
     * Same damage type as any run-over, but the death message uses a rare key naming the train.
     */
    private static final class RareMessage extends DamageSource {
        private final String key;
        private final String trainName;

        private RareMessage(Holder<DamageType> type, String key, String trainName) {
            super(type);
            this.key = key;
            this.trainName = trainName;
        }

        @Override
        public Component getLocalizedDeathMessage(LivingEntity victim) {
            return Component.translatable(key, victim.getDisplayName(), trainName);
        }
    }

    /**
     * Strikes each living thing touching the car's body or one of its wheel bodies, flinging it along the heading.
     */
    static void tick(SableTrain train) {
        if (!AllConfigs.server().trains.trainsCauseDamage.get()) {
            return;
        }
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        // A car whose sub-level is missing or removed has no rigid body to read velocity from, so
        // it strikes nothing.
        RigidBodyHandle handle = sub == null || sub.isRemoved() ? null : RigidBodyHandle.of(sub);
        if (handle == null) {
            return;
        }

        Vector3d linear = handle.getLinearVelocity(new Vector3d());
        // Scale the velocity down to per-tick motion.
        Vec3 motion = new Vec3(linear.x, linear.y, linear.z).scale(0.05);
        if (motion.length() <= MIN_SPEED) {
            return;
        }

        // The dangerous volume is the car body plus its wheel bodies.
        List<ServerSubLevel> bodies = new ArrayList<>();
        bodies.add(sub);
        for (UUID wheel : GhostWheelBodies.wheelBodiesOf(sub.getUniqueId())) {
            ServerSubLevel wheelSub = SubLevelData.resolve(train.level(), wheel);
            if (wheelSub != null && !wheelSub.isRemoved()) {
                bodies.add(wheelSub);
            }
        }

        // Each body's world AABB, inflated, to cheaply prune the entity query.
        List<AABB> reach = new ArrayList<>(bodies.size());
        AABB region = null;
        for (ServerSubLevel body : bodies) {
            BoundingBox3dc box = body.boundingBox();
            if (box == null) {
                // A null placeholder keeps reach aligned index for index with bodies, which the
                // narrow phase relies on.
                reach.add(null);
                continue;
            }
            AABB inflated = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())
                    .inflate(REACH);
            reach.add(inflated);
            // region grows to the one box enclosing every inflated body box, so a single entity
            // query covers the car and all its wheels.
            region = region == null ? inflated : region.minmax(inflated);
        }
        // Reached only when no body has a bounding box.
        if (region == null) {
            return;
        }

        List<LivingEntity> candidates = train.level().getEntitiesOfClass(LivingEntity.class, region,
                entity -> canBeHit(entity, motion));
        if (candidates.isEmpty()) {
            return;
        }

        // Narrow phase: the entity must overlap a body's box and touch one of its solid blocks.
        Set<LivingEntity> struck = new HashSet<>();
        for (LivingEntity entity : candidates) {
            for (int i = 0; i < bodies.size(); i++) {
                AABB r = reach.get(i);
                // The cheap box overlap runs first; the block scan runs only for bodies the entity
                // is near.
                if (r != null && r.intersects(entity.getBoundingBox()) && touchesBody(bodies.get(i), entity)) {
                    struck.add(entity);
                    break;
                }
            }
        }
        for (LivingEntity entity : struck) {
            hit(train, entity, motion);
        }
    }

    private static boolean canBeHit(LivingEntity entity, Vec3 motion) {
        if (!entity.isAlive() || !entity.onGround() || entity.isPassenger()
                || entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        // Entities standing on a train or a wheel body are never hit.
        SubLevel riding = Sable.HELPER.getTrackingSubLevel(entity);
        if (riding != null
                && (SableTrainRegistry.bySubLevel(riding.getUniqueId()) != null
                        || GhostWheelBodies.isWheelBody(riding.getUniqueId()))) {
            return false;
        }
        // Entities moving along with the train are spared.
        return motion.subtract(entity.getDeltaMovement()).length() > MIN_SPEED;
    }

    /**
     * Whether any block with a collision shape in the body's plot lies within the entity's inflated box.
     * The box's 8 corners are mapped into body-local space through the inverse of the body's pose, and the
     * cells spanned by them are checked.
     */
    private static boolean touchesBody(ServerSubLevel sub, LivingEntity entity) {
        AABB reached = entity.getBoundingBox().inflate(REACH);

        // Starting at the infinities lets the first transformed corner set both bounds.
        Vector3d lo = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d hi = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d corner = new Vector3d();
        // The low three bits of i pick min or max per axis, e.g. i = 5 (binary 101) gives maxX,
        // minY, maxZ.
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? reached.minX : reached.maxX, (i & 2) == 0 ? reached.minY : reached.maxY,
                    (i & 4) == 0 ? reached.minZ : reached.maxZ);

            // The box is taken into body-local block space; for a rotated body the corners' local
            // bounds can span more cells than the entity actually covers.
            sub.logicalPose().transformPositionInverse(corner, corner);
            lo.min(corner);
            hi.max(corner);
        }

        ServerLevel plot = sub.getLevel();
        // containing floors each coordinate and betweenClosed includes both end cells.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(lo.x, lo.y, lo.z),
                BlockPos.containing(hi.x, hi.y, hi.z))) {
            if (!plot.getBlockState(pos).getCollisionShape(plot, pos).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void hit(SableTrain train, LivingEntity entity, Vec3 motion) {
        Vec3 relative = motion.subtract(entity.getDeltaMovement());
        double speed = relative.length();
        // Monsters take double damage.
        if (entity.getType().getCategory() == MobCategory.MONSTER) {
            // Doubling speed here also doubles the fling below, not only the damage.
            speed *= 2;
        }

        ServerLevel level = train.level();
        DamageSource cause = level.damageSources().source(RUN_OVER);
        // Only players hit by a train with a non-empty name can get a rare message, with a 5%
        // chance each hit.
        if (entity instanceof Player && !train.name().isEmpty()
                && level.random.nextFloat() < RARE_MESSAGE_CHANCE) {
            cause = new RareMessage(cause.typeHolder(),
                    RARE_MESSAGES[level.random.nextInt(RARE_MESSAGES.length)], train.name());
        }
        // Truncated to whole damage, e.g. relative speed 0.5 gives 8, or 16 for a monster; any hit
        // passes MIN_SPEED, so damage is at least 5.
        int damage = (int) (speed * 16);
        // A rejected hit plays no sound, applies no fling and grants no advancement.
        if (!entity.hurt(cause, damage)) {
            // The damage was rejected, e.g. by invulnerability.
            return;
        }

        level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.NEUTRAL, 1.0f, 0.75f);

        // Fling the victim along the train's horizontal heading, slightly upward.
        Vec3 fling = entity.getDeltaMovement()
                .add(motion.multiply(1, 0, 1).normalize().add(0, 0.25, 0)
                        .scale(speed * 4))
                .add(relative);
        // Total motion is capped at length 3.
        entity.setDeltaMovement(VecHelper.clamp(fling, 3f));

        // Marks the motion change so it is sent to clients.
        entity.hurtMarked = true;

        // The flag tells whether the hit killed the entity.
        TrainAdvancements.ranOver(train, !entity.isAlive());
    }
}
