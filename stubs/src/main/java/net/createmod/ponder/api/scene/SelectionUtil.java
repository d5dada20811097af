// Stand-in for Ponder: net.createmod.ponder.api.scene.SelectionUtil, makes block selections.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

public interface SelectionUtil {
    Selection everywhere();

    Selection position(BlockPos pos);

    Selection position(int x, int y, int z);

    Selection fromTo(BlockPos from, BlockPos to);

    Selection fromTo(int x, int y, int z, int x2, int y2, int z2);
}
