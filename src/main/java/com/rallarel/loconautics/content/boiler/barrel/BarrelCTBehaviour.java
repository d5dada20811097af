/*
 * Gives boiler barrels a connected-texture shift on their side faces only, with the end faces on
 * the barrel's axis left unshifted. The left and right connections come from the barrel's own
 * block-state connection flags rather than from looking at neighbouring blocks. They are swapped
 * when the barrel faces the negative way along its axis.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Connected textures for boiler barrels: the side faces use the given {@link CTSpriteShiftEntry} and connect
 * along the barrel's axis, while the faces on the axis itself are left without a shift.
 */
public class BarrelCTBehaviour extends ConnectedTextureBehaviour.Base {
    private final CTSpriteShiftEntry shift;

    public BarrelCTBehaviour(CTSpriteShiftEntry shift) {
        this.shift = shift;
    }

    @Override
    public @Nullable CTSpriteShiftEntry getShift(BlockState state, Direction direction, @Nullable TextureAtlasSprite sprite) {
        // Any other block, such as a replaced state, gets no shift.
        if (!(state.getBlock() instanceof BoilerBarrelBlock)) {
            return null;
        }
        Direction.Axis axis = state.getValue(BoilerBarrelBlock.FACING).getAxis();
        // End faces lie on the barrel's axis, so they are left untextured by this behaviour.
        if (direction.getAxis() == axis) {
            return null;
        }
        return shift;
    }

    @Override
    public CTContext buildContext(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face, ContextRequirement contextRequirement) {
        CTContext ctx = new CTContext();
        if (!(state.getBlock() instanceof BoilerBarrelBlock)) {
            // The context's flags stay false, so nothing draws as connected.
            return ctx;
        }

        Direction facing = state.getValue(BoilerBarrelBlock.FACING);
        Direction.Axis axis = facing.getAxis();
        Direction positive = BoilerBarrelBlock.positiveOf(axis);

        // Connections are read from the stored state, so they only change when the block state is
        // updated.
        boolean cPos = state.getValue(BoilerBarrelBlock.connectedFor(axis, positive));
        boolean cNeg = state.getValue(BoilerBarrelBlock.connectedFor(axis, positive.getOpposite()));

        // For example, a barrel facing the negative way with only its positive side connected gets
        // left true and right false.
        boolean flip = facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
        ctx.right = flip ? cNeg : cPos;
        ctx.left = flip ? cPos : cNeg;
        return ctx;
    }
}
