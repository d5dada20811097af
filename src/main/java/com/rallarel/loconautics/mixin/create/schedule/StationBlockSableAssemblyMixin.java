/*
 * Keeps a Create station's track binding when Sable moves the station block from oldPos in one
 * server level to newPos in the resulting level. Once the move is done, the edge point held by the
 * old position's track-targeting behaviour is written to NBT and handed to the behaviour at the
 * new position.
 */
package com.rallarel.loconautics.mixin.create.schedule;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = StationBlock.class, remap = false)
public abstract class StationBlockSableAssemblyMixin implements BlockSubLevelAssemblyListener {

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        TrackTargetingBehaviour<?> oldTarget = (TrackTargetingBehaviour<?>)
                (Object) BlockEntityBehaviour.get(originLevel, oldPos, TrackTargetingBehaviour.TYPE);
        TrackTargetingBehaviour<?> newTarget = (TrackTargetingBehaviour<?>)
                (Object) BlockEntityBehaviour.get(resultingLevel, newPos, TrackTargetingBehaviour.TYPE);
        // If either position has no track-targeting behaviour, or the old one has no edge point,
        // nothing is carried over.
        if (oldTarget == null || newTarget == null)
            return;

        TrackEdgePoint point = oldTarget.getEdgePoint();
        if (point == null)
            return;

        // A fresh DimensionPalette collects the dimensions that the point writes, using the
        // resulting level's registry access. The palette is then written into the same tag, so one
        // tag carries both.
        CompoundTag data = new CompoundTag();
        DimensionPalette dimensions = new DimensionPalette();
        point.write(data, resultingLevel.registryAccess(), dimensions);

        dimensions.write(data);
        // The new behaviour gets the serialised data through invalidateEdgePoint, instead of
        // receiving the old point object.
        newTarget.invalidateEdgePoint(data);
    }
}
