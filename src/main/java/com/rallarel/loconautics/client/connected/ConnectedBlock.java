/*
 * Sets how a block takes part in connected rendering. The connected models take the anchor from
 * groupAnchor and the group from connectionBounds, then check isOpenFace and backOpen when
 * choosing geometry. Every hook has a default, so a block overrides only the ones whose behaviour
 * differs.
 */
package com.rallarel.loconautics.client.connected;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block whose rendering joins adjacent placements into connected groups.
 * Connections follow block identity by default; blocks that must join only
 * in a specific way override {@link #connectsTo}. The connected models collect
 * the group through {@link #connectionBounds}.
 */
public interface ConnectedBlock {

    /** Whether the block at {@code neighborPos} joins the group collected from {@code anchor}; by default, any block of the same kind. */
    default boolean connectsTo(BlockGetter level, BlockState state, BlockPos anchor, BlockPos neighborPos) {
        // This compares against the querying block's Block, not its state, so two states of one
        // block (another facing, say) still join. The anchor is not used here.
        return level.getBlockState(neighborPos).is(state.getBlock());
    }

    /** The bounds used to collect this block's connected group. */
    default ConnectionBounds connectionBounds() {
        return ConnectionBounds.UNBOUNDED;
    }

    /** The position the connected group is collected from; by default the block's own position. */
    default BlockPos groupAnchor(BlockGetter level, BlockState state, BlockPos pos) {
        return pos;
    }

    /**
     * Whether the side face along {@code face} is open, so the connected model
     * leaves that face and its inner lining out.
     */
    default boolean isOpenFace(BlockState state, Direction face) {
        // Returning false keeps all four side faces, unless a group member sits beside one of
        // them.
        return false;
    }

    /**
     * Whether the seam between the two positions is joined.
     */
    default boolean seamJoined(BlockGetter level, BlockPos from, BlockPos to) {
        return true;
    }

    /**
     * Whether the block's back is open, which selects the open variants of the
     * single and end models.
     */
    default boolean backOpen(BlockGetter level, BlockState state, BlockPos pos) {
        return false;
    }
}
