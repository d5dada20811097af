// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockItem.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Track in hand: a click on a track block starts a connection from it (kept on the stack), a second
 * click on track ends it, unless the ends lie farther apart than the config allows; anywhere else the
 * track is placed as a block. The second click lays a curve between the two tracks' facing ends.
 */
public class TrackBlockItem extends BlockItem {
    public TrackBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof ITrackBlock))
            return super.useOn(context);
        if (stack.has(AllDataComponents.TRACK_CONNECTING_FROM)) {
            BlockPos from = stack.get(AllDataComponents.TRACK_CONNECTING_FROM);
            stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
            stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);
            // Ends farther apart than the config's longest placement are refused.
            int longest = AllConfigs.server().trains.maxTrackPlacementLength.get();
            if (from.distSqr(context.getClickedPos()) > (double) longest * longest)
                return InteractionResult.FAIL;
            // This stub checks only the distance and that the two ends face each other, and takes
            // no items. Create's placement also checks the curve's angle and slope and uses up
            // track from the player's inventory.
            if (!context.getLevel().isClientSide && !connect(context.getLevel(), from, context.getClickedPos()))
                return InteractionResult.FAIL;
        } else
            stack.set(AllDataComponents.TRACK_CONNECTING_FROM, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }

    /**
     * Lays a curve from the end of the first track nearest the second to the end of the second
     * nearest the first: it leaves and enters along the rails there, both tracks keep it, and it
     * joins the graph. Refused when either end does not face the other track.
     */
    private static boolean connect(Level level, BlockPos from, BlockPos to) {
        BlockState fromState = level.getBlockState(from);
        BlockState toState = level.getBlockState(to);
        if (from.equals(to) || !(fromState.getBlock() instanceof TrackBlock track) || !(toState.getBlock() instanceof TrackBlock))
            return false;
        Vec3 fromEnd = nearestEnd(level, from, fromState, to);
        Vec3 toEnd = nearestEnd(level, to, toState, from);
        Vec3 fromAxis = fromEnd.subtract(centre(from)).normalize();
        Vec3 toAxis = toEnd.subtract(centre(to)).normalize();
        if (fromAxis.dot(toEnd.subtract(fromEnd)) <= 0 || toAxis.dot(fromEnd.subtract(toEnd)) <= 0)
            return false;
        level.setBlock(from, fromState.setValue(TrackBlock.HAS_BE, true), 3);
        level.setBlock(to, toState.setValue(TrackBlock.HAS_BE, true), 3);
        if (!(level.getBlockEntity(from) instanceof TrackBlockEntity fromBE) || !(level.getBlockEntity(to) instanceof TrackBlockEntity toBE))
            return false;
        Vec3 up = track.getUpNormal(level, from, fromState);
        BezierConnection curve = new BezierConnection(Couple.create(from, to), Couple.create(fromEnd, toEnd),
            Couple.create(fromAxis, toAxis), Couple.create(up, up),
            true, false, track.getMaterial());
        fromBE.getConnections().put(to, curve);
        toBE.getConnections().put(from, curve.secondary());
        fromBE.notifyUpdate();
        toBE.notifyUpdate();
        TrackPropagator.onRailAdded(level, from, level.getBlockState(from));
        return true;
    }

    /** The end node of the track at pos that lies nearest the other track's centre. */
    private static Vec3 nearestEnd(Level level, BlockPos pos, BlockState state, BlockPos other) {
        Vec3 target = centre(other);
        Vec3 best = null;
        for (TrackNodeLocation end : ((ITrackBlock) state.getBlock()).getConnected(level, pos, state, false, null))
            if (best == null || end.getLocation().distanceTo(target) < best.distanceTo(target))
                best = end.getLocation();
        return best;
    }

    private static Vec3 centre(BlockPos pos) {
        return new Vec3(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }
}
