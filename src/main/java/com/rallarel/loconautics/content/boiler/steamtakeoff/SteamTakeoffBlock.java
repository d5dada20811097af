/*
 * Ties the steam takeoff into Create's kinetic network as a pillar block. It turns along its AXIS
 * state, reports shafts only on the two faces on that axis, and names SteamTakeoffBlockEntity and
 * its registered type so IBE can find and create the block entity.
 */
package com.rallarel.loconautics.content.boiler.steamtakeoff;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The boiler's rotation output: a generator turning on AXIS, with a shaft at both ends, fed by the
 * boiler it is attached to ({@link SteamTakeoffBlockEntity#supply}).
 */
public class SteamTakeoffBlock extends RotatedPillarKineticBlock implements IBE<SteamTakeoffBlockEntity> {

    public SteamTakeoffBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The rotation axis is simply the pillar's AXIS, so a takeoff placed along X spins about
        // X.
        return state.getValue(AXIS);
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // True for exactly the two faces on the axis: with AXIS = X, EAST and WEST take a shaft,
        // and the other four faces do not.
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    public Class<SteamTakeoffBlockEntity> getBlockEntityClass() {
        return SteamTakeoffBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SteamTakeoffBlockEntity> getBlockEntityType() {
        // Returns the type registered in BoilerBlocks; IBE uses it together with
        // getBlockEntityClass to create and look up this block's entity.
        return BoilerBlocks.STEAM_TAKEOFF_BE.get();
    }
}
