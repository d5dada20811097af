/*
 * Wraps the walkConnectedTracks call inside TrackPropagator.onRailAdded. On a server level whose
 * chunk generator is CheckerFlatGenerator, every position adjacent to the node location must lie
 * in a loaded chunk, or the walk is skipped and onRailAdded sees no connected tracks. Other
 * levels, and the fully loaded case, call through with the original arguments.
 */
package com.rallarel.loconautics.mixin.create.track;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.content.locomotiveready.CheckerFlatGenerator;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * CheckerFlatGenerator 월드에서는 트랙 추가 시 인접 위치의 청크가 하나라도 로드되지 않았으면
 * 연결된 트랙을 따라가지 않고 빈 결과를 돌려준다.
 */
@Mixin(value = TrackPropagator.class, remap = false)
public abstract class TrackPropagatorLoadedWalkMixin {

    @WrapOperation(method = "onRailAdded", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/track/ITrackBlock;walkConnectedTracks(Lnet/minecraft/world/level/BlockGetter;Lcom/simibubi/create/content/trains/graph/TrackNodeLocation;Z)Ljava/util/Collection;"))
    private static Collection<TrackNodeLocation.DiscoveredLocation> loconautics$stopAtUnloadedChunks(BlockGetter world, TrackNodeLocation location, boolean linear, Operation<Collection<TrackNodeLocation.DiscoveredLocation>> original) {
        if (world instanceof ServerLevel level && level.getChunkSource().getGenerator() instanceof CheckerFlatGenerator) {
            // A single unloaded neighbour is enough to return a new empty mutable list instead of
            // walking.
            for (BlockPos pos : location.allAdjacent())
                if (!level.hasChunkAt(pos)) return new ArrayList<>();
        }
        return original.call(world, location, linear);
    }
}
