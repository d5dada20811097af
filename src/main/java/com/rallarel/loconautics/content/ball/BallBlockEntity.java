/*
 * Keeps one grab constraint per player on this ball and drives those grabs on each physics tick of
 * its sub-level, but only when the sub-level's level is a server level. updateGrab creates a
 * constraint on a player's first call. On later calls it only updates the scroll distance, and it
 * sets the rotation either way. grabbers() returns the field itself, so changes made through it
 * reach the same map that driveGrabs works from.
 */
package com.rallarel.loconautics.content.ball;

import com.rallarel.loconautics.common.grab.GrabConstraint;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniondc;

/**
 * Block entity of a Ball: players can grab it, and the grabs are driven on each physics tick.
 */
public class BallBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor, GrabbableActor {
    /**
     * Keyed by player UUID, so each player holds at most one constraint on this ball.
     */
    private final Map<UUID, GrabConstraint> grabbers = new HashMap<>();

    public BallBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {

    }

    // GRABBING

    @Override
    public void updateGrab(UUID player, float range, boolean rotating, Quaterniondc orientation) {
        GrabConstraint c = grabbers.get(player);
        // On the first call, range becomes the constructor's initial distance; after that it goes
        // through setScrollDistance.
        if (c == null) {
            c = new GrabConstraint(player, range);
            grabbers.put(player, c);
        } else {
            c.setScrollDistance(range);
        }
        c.setRotation(rotating, orientation);
    }

    @Override
    public Map<UUID, GrabConstraint> grabbers() {
        return grabbers;
    }

    // SUBLEVEL

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Sub-levels whose level is not a ServerLevel skip driving the grabs for this tick.
        if (subLevel.getLevel() instanceof ServerLevel level) {
            driveGrabs(subLevel, level);
        }
    }

    @Override
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        // The ball reports no sub-level connection dependencies.
        return List.of();
    }
}
