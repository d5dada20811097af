package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a firebox segment continues onto the neighbours at either end of its facing
 * axis, and toggles the seams between them.
 *
 * <p>A neighbouring firebox is a partner when both share one
 * {@linkplain FireboxGroups#renderAnchor render anchor}; a barrel behind the firebox answers for
 * itself.
 */
public final class FireboxSeams {
    /** Width of the end band, in blocks. */
    public static final double END_BAND = 5 / 16.0;

    private FireboxSeams() {
    }

    /**
     * Whether {@code pos} has a boiler segment on {@code end}'s side. Ends off the facing axis
     * never have one.
     */
    public static boolean hasPartner(LevelAccessor level, BlockPos pos, BlockState state, Direction end) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Ends off the facing axis return false here, even when a firebox sits there.
        if (end.getAxis() != facing.getAxis()) return false;
        BlockPos otherPos = pos.relative(end);
        BlockState other = level.getBlockState(otherPos);
        if (other.is(BoilerTags.BOILER_FIREBOX)) {
            // A null anchor gives no partner, even when both sides are null.
            BlockPos anchor = FireboxGroups.renderAnchor(level, pos);
            return anchor != null && anchor.equals(FireboxGroups.renderAnchor(level, otherPos));
        }
        // Only a barrel behind the firebox can continue it, and only if it has a partner toward us.
        return end == facing.getOpposite()
                && other.getBlock() instanceof BoilerBarrelBlock barrel
                && barrel.hasPartner(level, otherPos, facing);
    }

    /** The ends along the facing axis that have a partner. */
    public static List<Direction> partners(LevelAccessor level, BlockPos pos, BlockState state) {
        // There are only two ends on the facing axis, so the list never holds more than 2.
        List<Direction> ends = new ArrayList<>(2);
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        for (Direction end : new Direction[]{facing, facing.getOpposite()}) {
            if (hasPartner(level, pos, state, end)) ends.add(end);
        }
        return ends;
    }

    /**
     * Whether this end is joined rather than severed. A barrel neighbour decides for itself.
     */
    public static boolean isJoined(LevelAccessor level, BlockPos pos, BlockState state, Direction end) {
        BlockState other = level.getBlockState(pos.relative(end));
        if (other.getBlock() instanceof BoilerBarrelBlock) {
            // The barrel is asked about its own end that faces back toward this firebox.
            return BoilerBarrelBlock.joinsToward(other, end.getOpposite());
        }
        // Each end keeps its own severed flag in the block state.
        return !state.getValue(FireboxBlock.severedFor(end));
    }

    /**
     * The end along the facing axis a click is aimed at, or {@code null} when the click lies
     * within 3px of the block's centre along that axis.
     */
    public static Direction aimedEnd(BlockState state, BlockPos pos, Vec3 click) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vec3 rel = click.subtract(Vec3.atCenterOf(pos));
        // This is the offset from the centre along the facing axis, roughly -0.5..0.5.
        double along = facing.getAxis().choose(rel.x, rel.y, rel.z);
        // The dead zone is 3/16 = 0.1875. An offset of 0.25 picks the positive end; 0.1 picks
        // none.
        if (Math.abs(along) < 3 / 16.0) return null;
        Direction positive = Direction.fromAxisAndDirection(facing.getAxis(), Direction.AxisDirection.POSITIVE);
        return along > 0 ? positive : positive.getOpposite();
    }

    /**
     * Toggles the seam at {@code end}. A barrel neighbour toggles its own end; otherwise the
     * severed flags on both sides of the seam flip together.
     */
    public static void toggle(Level level, BlockPos pos, Direction end) {
        BlockPos otherPos = pos.relative(end);
        BlockState other = level.getBlockState(otherPos);
        if (other.getBlock() instanceof BoilerBarrelBlock barrel) {
            // Only the barrel's flag changes; this firebox's flags stay as they are.
            barrel.toggleEnd(level, otherPos, end.getOpposite());
            return;
        }
        BlockState here = level.getBlockState(pos);
        // Both sides are set from this side's value. Two sides that disagreed come back into line.
        boolean sever = !here.getValue(FireboxBlock.severedFor(end));
        // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
        level.setBlock(pos, here.setValue(FireboxBlock.severedFor(end), sever), Block.UPDATE_CLIENTS);
        level.setBlock(otherPos, other.setValue(FireboxBlock.severedFor(end.getOpposite()), sever),
                Block.UPDATE_CLIENTS);
    }
}
