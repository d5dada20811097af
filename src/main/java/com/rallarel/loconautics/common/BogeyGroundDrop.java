package com.rallarel.loconautics.common;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Optional sink of a bogey's model, stored as a flag in its bogey data.
 */
public final class BogeyGroundDrop {

    /**
     * This key is stored in the bogey data, so renaming it drops the flag on existing bogeys.
     */
    private static final String KEY = "LoconauticsGrounded";
    /** Blocks the model sinks when grounded. */
    public static final float DROP = 0.3125F;

    /** The bogey's shapes, raised and default. */
    public static final VoxelShape RAISED_SHAPE =
            Shapes.or(Block.box(0, 7, 0, 16, 16, 16), Block.box(2, 5, 2, 14, 7, 14));

    /**
     * The default shape sits 5 pixels below the raised one (2 against 7, 0 against 5), and 5/16 =
     * 0.3125, matching DROP.
     */
    public static final VoxelShape SHAPE =
            Shapes.or(Block.box(0, 2, 0, 16, 11, 16), Block.box(2, 0, 2, 14, 2, 14));

    private BogeyGroundDrop() {
    }

    /** The sink applied to this bogey's model, zero off. */
    public static float of(BlockEntity blockEntity) {
        // Non-bogey block entities and bogeys without the flag both read as zero.
        return blockEntity instanceof AbstractBogeyBlockEntity bogey
                && bogey.getBogeyData().getBoolean(KEY) ? DROP : 0f;
    }

    /** Toggle on a live bogey, re-syncing so the render follows. */
    public static void set(AbstractBogeyBlockEntity bogey, boolean sunk) {
        if (sunk) {
            bogey.getBogeyData().putBoolean(KEY, true);
        } else if (bogey.getBogeyData().contains(KEY)) {
            bogey.getBogeyData().remove(KEY);
        } else {
            // Nothing changed, so the re-sync below is skipped.
            return;
        }
        // Setting the bogey's current style again is only the trigger that pushes the changed data
        // out. The style itself stays the same.
        bogey.setBogeyStyle(bogey.getStyle());
    }
}
