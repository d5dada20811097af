// Stand-in for Create: com.simibubi.create.content.trains.track.BezierTrackPointLocation.
package com.simibubi.create.content.trains.track;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A spot on a curve: the track the curve leads to and the half-block segment along it. */
public record BezierTrackPointLocation(BlockPos curveTarget, int segment) {
    public static final StreamCodec<ByteBuf, BezierTrackPointLocation> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, BezierTrackPointLocation::curveTarget,
        ByteBufCodecs.VAR_INT, BezierTrackPointLocation::segment,
        BezierTrackPointLocation::new);
}
