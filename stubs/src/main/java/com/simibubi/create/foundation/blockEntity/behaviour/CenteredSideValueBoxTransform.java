// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.BiPredicate;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A value box centred on one allowed side of the block (the south location turned to that side). */
public class CenteredSideValueBoxTransform extends ValueBoxTransform {
    private final BiPredicate<BlockState, Direction> allowedDirections;
    protected Direction direction = Direction.UP;

    public CenteredSideValueBoxTransform(BiPredicate<BlockState, Direction> allowedDirections) {
        this.allowedDirections = allowedDirections;
    }

    public boolean isSideActive(BlockState state, Direction direction) {
        return allowedDirections.test(state, direction);
    }

    protected Vec3 getSouthLocation() {
        return new Vec3(.5, .5, 15.5 / 16);
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        Vec3 s = getSouthLocation();
        return switch (direction) {
            case SOUTH -> s;
            case NORTH -> new Vec3(1 - s.x, s.y, 1 - s.z);
            case EAST -> new Vec3(s.z, s.y, 1 - s.x);
            case WEST -> new Vec3(1 - s.z, s.y, s.x);
            case UP -> new Vec3(s.x, s.z, 1 - s.y);
            case DOWN -> new Vec3(s.x, 1 - s.z, s.y);
        };
    }

    /**
     * Empty in this stub, so the pose stack is left as it is; Create's sided transforms turn it to
     * face the chosen side before the box is drawn.
     */
    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
    }

    @Override
    public boolean testHit(LevelAccessor level, BlockPos pos, BlockState state, Vec3 localHit) {
        return isSideActive(state, direction) && super.testHit(level, pos, state, localHit);
    }
}
