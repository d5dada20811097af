package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.common.track.TrackProfile;
import com.rallarel.loconautics.content.ghostwheel.GhostWheelBlock;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Owns placement of {@link GhostWheelBlock} colliders that sit directly above
 * or below a train's bogeys.
 *
 * <p>Placement (placePads) and reconciliation after bogeys disappear
 * (reconcile) both pass through here.
 *
 * <p>The plate is oriented along the bogey's {@link AbstractBogeyBlock#AXIS}.
 */
public final class WheelColliders {

    /**
     * Horizontal distance, in blocks, scanned around a bogey or pad when
     * looking for bogeys or pads to clear.
     */
    private static final int MAX_REACH = 6;

    private WheelColliders() {}

    /** Returns plate offsets as Vec3i in row-major order (deterministic). The plate
     * extends ±reach along the bogey's axis and ±1 across it, on layer {@code dy}. */
    private static List<Vec3i> plateOffsets(int dy, Direction.Axis axis, int reach) {
        // The across span is always 3 cells (±1), so this capacity is exact: along Z with reach 2,
        // rX = 1 and rZ = 2, giving 3 × 5 = 15 offsets.
        List<Vec3i> offs = new ArrayList<>((2 * reach + 1) * 3);
        int rX = (axis == Direction.Axis.X) ? reach : 1;
        int rZ = (axis == Direction.Axis.X) ? 1 : reach;
        for (int oX = -rX; oX <= rX; oX++)
            for (int oZ = -rZ; oZ <= rZ; oZ++)
                offs.add(new Vec3i(oX, dy, oZ));
        return offs;
    }

    public static boolean isMonorailBogey(BlockState bogey) {
        return TrackProfile.ofBogey(bogey).isMonorail();
    }

    public static boolean isUpsideDown(BlockState bogey) {
        return bogey.getBlock() instanceof AbstractBogeyBlock<?> bb && bb.isUpsideDown(bogey);
    }

    /**
     * Every cell gets exactly one of MIDDLE or CORNER, and only the two end rows get ALONG, so an
     * end cell carries both ALONG and CORNER or MIDDLE.
     */
    private static BlockState colliderBlock(Vec3i offset, boolean upsideDown, boolean onMonorail, Direction.Axis axis, int reach) {
        BlockState s = LoconauticsRegistries.GHOST_WHEEL.get().defaultBlockState()
                .setValue(GhostWheelBlock.UPSIDE_DOWN, upsideDown)
                .setValue(GhostWheelBlock.ON_MONORAIL, onMonorail)
                .setValue(GhostWheelBlock.AXIS, axis);
        // Tell the block where it lies in the plate. across = offset perpendicular
        // to the bogey's axis; along = offset along the bogey's axis.
        int across = (axis == Direction.Axis.X) ? offset.getZ() : offset.getX();
        int along = (axis == Direction.Axis.X) ? offset.getX() : offset.getZ();
        // Mark the plate's ends along the bogey axis: 1 for the positive end, 2 for the negative.
        if (Math.abs(along) == reach)
            s = s.setValue(GhostWheelBlock.ALONG, along > 0 ? 1 : 2);
        if (across == 0) return s.setValue(GhostWheelBlock.MIDDLE, true);
        return s.setValue(GhostWheelBlock.CORNER, across > 0 ? 1 : 2);
    }

    private static BlockPos bogeyPos(ServerSubLevel sub, SableTrain.Bogey b) {
        // Bogey localPos is relative to the plot centre.
        return sub.getPlot().getCenterBlock().offset(b.localPos()).immutable();
    }

    private static boolean bogeyAlive(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof AbstractBogeyBlock;
    }

    private static ServerSubLevel resolveSubLevel(SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null || car.subLevelId() == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return null;
        if (!(container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel sub) || sub.isRemoved())
            return null;
        return sub;
    }

    /** Collider weight (0..15) matched to the plate's per-cell share of the mass;
     * 4 when the share is not positive. */
    static int weightFor(double mass, int cells) {
        // Math.max(1, cells) keeps an empty plate from dividing by zero, and the negated test also
        // sends a NaN share to the default of 4.
        double kgPerCell = mass / Math.max(1, cells);
        if (!(kgPerCell > 0)) return 4;
        // ~1 weight step per 50% mass ratio.
        return (int) Math.max(0, Math.min(15, Math.round(Math.log(kgPerCell / 0.01) / Math.log(1.5))));
    }

    public static List<BlockPos> placePads(ServerLevel level, BlockPos bogeyPos, int reach, double mass) {
        // A non-bogey state here yields upright, axis Z and a pad layer one block below.
        BlockState bogey = level.getBlockState(bogeyPos);
        // Collider mirrors the bogey's own upside-down state.
        boolean upsideDown = isUpsideDown(bogey);
        boolean onMonorail = isMonorailBogey(bogey);
        // Create bogey blocks carry an AXIS property (X or Z); fall back to Z otherwise.
        Direction.Axis axis = bogey.hasProperty(AbstractBogeyBlock.AXIS)
                ? bogey.getValue(AbstractBogeyBlock.AXIS)
                : Direction.Axis.Z;
        // Pad layer mirrors the bogey's own y: -1 below for upright bogeys, +1 above
        // for upside-down ones.
        int dy = upsideDown ? 1 : -1;
        List<Vec3i> offsets = plateOffsets(dy, axis, reach);
        List<BlockPos> placed = new ArrayList<>(offsets.size());
        // The weight uses the full plate cell count, even when blocked cells get no pad.
        int weight = weightFor(mass, offsets.size());
        for (Vec3i off : offsets) {
            BlockPos target = bogeyPos.offset(off).immutable();
            // Only place into air; existing blocks are left untouched.
            if (level.getBlockState(target).isAir()) {
                level.setBlockAndUpdate(target, colliderBlock(off, upsideDown, onMonorail, axis, reach)
                        .setValue(GhostWheelBlock.WEIGHT, weight));
            }
            // Only report positions where a pad is actually present.
            if (level.getBlockState(target).is(LoconauticsRegistries.GHOST_WHEEL.get())) {
                placed.add(target);
            }
        }
        return placed;
    }

    /** Drops bogeys whose block is gone, clearing the pads around them, and fires
     * {@link CartEvent#RESHAPED} when any were dropped. Skipped while a pose
     * settle is in flight. */
    public static void reconcile(SableTrain train) {
        // Returns before any block read, so bogeys removed during a settle are only handled by a
        // later call.
        if (train.isPoseSettling()) return;
        ServerSubLevel sub = resolveSubLevel(train);
        SableTrain.Car car = train.car();
        // With no live sub-level nothing is cleared and no event fires.
        if (sub == null || car == null) return;
        ServerLevel level = sub.getLevel();
        List<SableTrain.Bogey> kept = new ArrayList<>(car.bogeys().size());
        for (var b : car.bogeys()) {
            BlockPos bp = bogeyPos(sub, b);
            if (bogeyAlive(level, bp)) { kept.add(b); continue; }
            // This clears every pad within MAX_REACH on the layers above and below, including pads
            // that sit under another bogey in that range.
            clearPadsAround(level, bp);
        }
        // When nothing was dropped there is no trace, no refit and no RESHAPED event.
        if (kept.size() == car.bogeys().size()) return;
        BogeyEditTrace.refuse(train, "reconcile dropped " + (car.bogeys().size() - kept.size()) + " bogey(s)");
        // The bogey list is replaced before the refit and the event, so RESHAPED handlers see the
        // reduced layout.
        train.setBogeys(kept);
        SubLevelSplitWatcher.refitAfterBogeyDrop(train, sub, kept);
        CartLifecycle.fire(train, CartEvent.RESHAPED);
    }

    /**
     * Orphan predicate: true when there is no {@link AbstractBogeyBlock} within
     * ±{@link #MAX_REACH} blocks horizontally at {@code pad.y±1}.
     */
    public static boolean isOrphanPad(LevelAccessor level, BlockPos pad) {
        // This scans 13 × 13 columns on two layers, which is up to 338 block reads per pad.
        for (int dX = -MAX_REACH; dX <= MAX_REACH; dX++)
            for (int dZ = -MAX_REACH; dZ <= MAX_REACH; dZ++) {
                if (level.getBlockState(pad.offset(dX, +1, dZ)).getBlock() instanceof AbstractBogeyBlock) return false;
                if (level.getBlockState(pad.offset(dX, -1, dZ)).getBlock() instanceof AbstractBogeyBlock) return false;
            }
        return true;
    }

    /**
     * Whether {@code state} is a ghost-wheel collider pad.
     */
    public static boolean isPad(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(com.rallarel.loconautics.registry.LoconauticsRegistries.GHOST_WHEEL.get());
    }

    public static void clearPadsAround(LevelAccessor level, BlockPos bogeyPos) {
        // Only the layers at dy -1 and +1 are touched, so the bogey's own layer is never cleared.
        for (int dy = -1; dy <= 1; dy += 2)
            for (int dX = -MAX_REACH; dX <= MAX_REACH; dX++)
                for (int dZ = -MAX_REACH; dZ <= MAX_REACH; dZ++) {
                    BlockPos target = bogeyPos.offset(dX, dy, dZ);
                    if (level.getBlockState(target).is(LoconauticsRegistries.GHOST_WHEEL.get())) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(target, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
    }
}
