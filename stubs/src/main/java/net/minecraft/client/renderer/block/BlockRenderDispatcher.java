// Stand-in for Minecraft client: net.minecraft.client.renderer.block.BlockRenderDispatcher.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state, as the model manager baked it; null for a state no blockstate file names. */
public class BlockRenderDispatcher {
    public BakedModel getBlockModel(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockModel(state);
    }
}
