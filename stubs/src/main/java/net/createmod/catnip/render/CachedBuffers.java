// Stand-in for Catnip: net.createmod.catnip.render.CachedBuffers, hands out a buffer for a partial model.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    /**
     * Makes a new buffer on every call, unlike Catnip, which caches one per model and state.
     */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer(partial.get(), referenceState);
    }

    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState, Direction facing) {
        float vertical = facing == Direction.UP ? -90 : facing == Direction.DOWN ? 90 : 0;
        return partial(partial, referenceState).center().rotateYDegrees(AngleHelper.horizontalAngle(facing))
            .rotateXDegrees(vertical).uncenter();
    }

    public static SuperByteBuffer partialFacingVertical(PartialModel partial, BlockState referenceState, Direction facing) {
        float vertical = facing == Direction.UP ? 0 : facing == Direction.DOWN ? 180 : 90;
        return partial(partial, referenceState).center().rotateYDegrees(AngleHelper.horizontalAngle(facing))
            .rotateXDegrees(vertical).uncenter();
    }
}
