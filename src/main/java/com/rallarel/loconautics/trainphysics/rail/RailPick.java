package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.track.BezierTrackPointLocation;
import com.simibubi.create.content.trains.track.ITrackBlock;

import java.util.Objects;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A player's chosen spot on the track: the track block, the direction flag used for
 * curve pieces, and the bezier point location when the pick is on a curve.
 *
 * Resolving to the graph uses {@link TrackGraphHelper#getBezierGraphLocationAt} with
 * {@link #bezier} for curve picks, otherwise the axis from
 * {@code getNearestTrackAxis(level, pos, state, look)} and
 * {@link TrackGraphHelper#getGraphLocationAt}.
 */
public record RailPick(BlockPos pos, boolean againstCurve, @Nullable BezierTrackPointLocation bezier) {

    /** Same block and same curve piece (the direction flag is not compared). */
    public boolean sameSpot(@Nullable RailPick other) {
        // againstCurve is left out, so picks that differ only in that flag count as the same spot.
        return other != null && pos.equals(other.pos) && Objects.equals(bezier, other.bezier);
    }

    /** Graph location for this pick, or null when off-graph. */
    @Nullable
    public TrackGraphLocation graphLocation(Level level, ITrackBlock track, BlockState state, Vec3 look) {
        // Curve picks ignore look. againstCurve true maps to POSITIVE, false to NEGATIVE.
        if (bezier != null) {
            return TrackGraphHelper.getBezierGraphLocationAt(level, pos,
                    againstCurve ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE,
                    bezier);
        }
        // Straight picks depend on look, so the same pick can resolve to a different axis for a
        // different look vector.
        Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(level, pos, state, look);
        return TrackGraphHelper.getGraphLocationAt(level, pos, axis.getSecond(), axis.getFirst());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RailPick> STREAM_CODEC = StreamCodec.of(
            (buf, pick) -> {
                // Wire order is pos, againstCurve, a bezier-present flag, then the bezier if
                // present. The decoder below must read in exactly this order.
                buf.writeBlockPos(pick.pos);
                buf.writeBoolean(pick.againstCurve);
                buf.writeBoolean(pick.bezier != null);
                if (pick.bezier != null) BezierTrackPointLocation.STREAM_CODEC.encode(buf, pick.bezier);
            },
            buf -> {
                BlockPos readPos = buf.readBlockPos();
                boolean readAgainstCurve = buf.readBoolean();
                // The presence flag decides whether a bezier follows. Without it, the decoder
                // would misread the next bytes.
                BezierTrackPointLocation readBezier = buf.readBoolean()
                        ? BezierTrackPointLocation.STREAM_CODEC.decode(buf) : null;
                return new RailPick(readPos, readAgainstCurve, readBezier);
            });
}
