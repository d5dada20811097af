// Stand-in for Create: com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** How a block's faces join their neighbours' textures. */
public abstract class ConnectedTextureBehaviour {
    public abstract CTSpriteShiftEntry getShift(BlockState state, Direction direction, TextureAtlasSprite sprite);

    /** Whether the neighbour (by offset) counts as connected: the same block. */
    public boolean connectsTo(BlockState state, BlockState other, BlockAndTintGetter reader, BlockPos pos,
                              BlockPos otherPos, Direction face) {
        // Only the block type is compared here; Create's default also turns a connection down when
        // the neighbour's face is covered by the block in front of it.
        return state.getBlock() == other.getBlock();
    }

    /** Which in-plane neighbours of the face connect. */
    public CTContext buildContext(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face,
                                  ContextRequirement requirement) {
        // Only the four edge neighbours are looked at here; Create's context and requirement also
        // cover the four diagonal corners, which layouts joining on all sides need.
        CTContext context = new CTContext();
        Direction up = face.getAxis().isVertical() ? Direction.NORTH : Direction.UP;
        Direction right = face.getAxis().isVertical() ? Direction.EAST : face.getCounterClockWise();
        context.up = requirement.up && connected(reader, pos, state, face, up);
        context.down = requirement.down && connected(reader, pos, state, face, up.getOpposite());
        context.right = requirement.right && connected(reader, pos, state, face, right);
        context.left = requirement.left && connected(reader, pos, state, face, right.getOpposite());
        return context;
    }

    private boolean connected(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face, Direction toward) {
        BlockPos otherPos = pos.relative(toward);
        return connectsTo(state, reader.getBlockState(otherPos), reader, pos, otherPos, face);
    }

    /** A behaviour for a block with one connected-texture layout. */
    public abstract static class Base extends ConnectedTextureBehaviour {
    }

    /** The neighbours of a face found connected. */
    public static class CTContext {
        public boolean up;
        public boolean down;
        public boolean left;
        public boolean right;
    }

    /** Which neighbours a layout needs looked at. */
    public static class ContextRequirement {
        public final boolean up;
        public final boolean down;
        public final boolean left;
        public final boolean right;

        private ContextRequirement(boolean up, boolean down, boolean left, boolean right) {
            this.up = up;
            this.down = down;
            this.left = left;
            this.right = right;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean up;
            private boolean down;
            private boolean left;
            private boolean right;

            public Builder horizontal() {
                left = right = true;
                return this;
            }

            public Builder vertical() {
                up = down = true;
                return this;
            }

            public ContextRequirement build() {
                return new ContextRequirement(up, down, left, right);
            }
        }
    }
}
