package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.CreateClient;

import java.util.function.Function;

import net.createmod.catnip.registry.RegisteredObjectsHelper;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.Block;

/**
 * Client-side wiring for the industrial fluid blocks: render layers, and model wrappers
 * registered through Create's {@code MODEL_SWAPPER}.
 */
public final class IndustrialClientSetup {

    private IndustrialClientSetup() {}

    /**
     * Smart pipe, valve and glass pipe appear in both loops. One loop sets their render layer, the
     * other wraps their model.
     */
    public static void register() {
        // Valve, smart pipe and glass pipe render in the cutout-mipped layer.
        for (final Block block : new Block[] {
            IndustrialBlocks.VALVE.get(),
            IndustrialBlocks.SMART_PIPE.get(),
            IndustrialBlocks.GLASS_PIPE.get()
        }) {
            ItemBlockRenderTypes.setRenderLayer(block, RenderType.cutoutMipped());
        }
        // Wrap every pipe-family model with the ambient-occlusion attachment model.
        for (final Block block : new Block[] {
            IndustrialBlocks.PIPE.get(),
            IndustrialBlocks.PUMP.get(),
            IndustrialBlocks.SMART_PIPE.get(),
            IndustrialBlocks.VALVE.get(),
            IndustrialBlocks.GLASS_PIPE.get()
        }) {
            // Each block gets the same attachment-model wrapper, keyed by its own registry name.
            swap(block, IndustrialPipeAttachmentModel::withAO);
        }
        // The tank gets its own model wrapper.
        swap(IndustrialBlocks.TANK.get(), IndustrialTankModel::new);
    }

    private static void swap(
        final Block block,
        final Function<BakedModel, BakedModel> factory
    ) {
        // getKeyOrThrow throws for a block with no registry key, so this must run after block
        // registration. factory::apply adapts the Function to the swapper's own function type.
        CreateClient.MODEL_SWAPPER.getCustomBlockModels()
            .register(RegisteredObjectsHelper.getKeyOrThrow(block), factory::apply);
    }
}
