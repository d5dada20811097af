package com.rallarel.loconautics.content.bearingaxle;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.foundation.placement.PoleHelper;

import java.util.function.Predicate;

import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Pole placement helper that extends the shaft running through a shafted bogey: holding a shaft
 * item against a shafted bogey places the next shaft along the bogey's
 * {@link BlockStateProperties#HORIZONTAL_AXIS}. Used by {@link BogeyShaftInteract}.
 */
public final class BogeyShaftPlacement extends PoleHelper<Direction.Axis> {

    /** Helper id from {@link PlacementHelpers#register}, resolved in {@link BogeyShaftInteract}. */
    public static final int ID = PlacementHelpers.register(new BogeyShaftPlacement());

    // Pole members: shafted bogeys and plain or powered shafts, aligned by their axis.
    private BogeyShaftPlacement() {
        // Members are shafted bogeys and plain or powered shafts. Their alignment is read through
        // axisOf, and placed shafts get the AXIS property.
        super(
                state -> BogeyShaft.isShafted(state)
                        || AllBlocks.SHAFT.has(state) || AllBlocks.POWERED_SHAFT.has(state),
                BogeyShaftPlacement::axisOf,
                BlockStateProperties.AXIS);
    }

    /** The shaft axis of a pole member — the bogey's HORIZONTAL_AXIS or a shaft's AXIS. */
    private static Direction.Axis axisOf(BlockState state) {
        // A bogey carries HORIZONTAL_AXIS and a shaft carries AXIS. A state with neither throws
        // here.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                ? state.getValue(BlockStateProperties.HORIZONTAL_AXIS)
                : state.getValue(BlockStateProperties.AXIS);
    }

    /** Forces the static init and registration. */
    public static void init() {}

    public Predicate<ItemStack> getItemPredicate() {
        // Any simple shaft block item qualifies, not only the plain shaft.
        return stack -> stack.getItem() instanceof BlockItem item && item.getBlock() instanceof AbstractSimpleShaftBlock;
    }

    public Predicate<BlockState> getStatePredicate() {
        // The clicked block must be a shafted bogey. Plain shafts are only members along the pole.
        return BogeyShaft::isShafted;
    }

    /**
     * The parent finds the free slot along the pole; the placed shaft is then aligned to the clicked
     * block's axis.
     */
    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        PlacementOffset offset = super.getOffset(player, level, state, pos, ray);
        // A failed offset is passed back unchanged.
        if (!offset.isSuccessful()) return offset;

        // The axis comes from the clicked bogey, so the new shaft lines up with the bogey whatever
        // its default axis is.
        Direction.Axis axis = axisOf(state);
        BlockPos target = offset.getBlockPos();
        return offset.withTransform(shaft -> {
            shaft = shaft.setValue(BlockStateProperties.AXIS, axis);
            // Only the server picks the final shaft type from the target's neighbours.
            return level.isClientSide() ? shaft
                    : ShaftBlock.pickCorrectShaftType(shaft, level, target);
        });
    }
}
