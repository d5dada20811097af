package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the barrel connector model, retextured with the sheet of the pipe it faces when that pipe does not
 * use Create's own pipe sheet.
 */
public class BarrelConnectorRenderer extends SafeBlockEntityRenderer<BarrelConnectorBlockEntity> {
    /**
     * This is the sprite the connector model is textured with by default. Swaps start from it.
     */
    private static final ResourceLocation CREATE_PIPES = ResourceLocation.fromNamespaceAndPath("create", "block/pipes");
    // The fluid pipe block of each mod namespace, or AIR when the mod has none.
    private static final Map<String, Block> PIPE_BY_NAMESPACE = new HashMap<>();

    public BarrelConnectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(BarrelConnectorBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        Level level = be.getLevel();
        // There is nothing to render until the block entity is in a level.
        if (level == null) {
            return;
        }

        Direction face = be.getBlockState().getValue(BarrelConnectorBlock.FACING);
        // The buffer is cached per block state, so it is reused across frames.
        SuperByteBuffer buf = CachedBuffers.partial(LoconauticsPartialModels.BARREL_PIPE_CONNECTOR, be.getBlockState());

        SpriteShiftEntry skin = skinOf(level.getBlockState(be.getBlockPos().relative(face)));
        // No shift when there is no pipe to match or it already uses Create's sheet.
        if (skin != null) {
            buf.shiftUV(skin);
        }

        orient(buf, face);
        buf.light(light).renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }

    /** Swaps from Create's pipe sheet onto the adjacent pipe's, or null when there is no pipe to match. */
    private static @Nullable SpriteShiftEntry skinOf(BlockState neighbor) {
        Block pipe = pipeOfSameMod(neighbor.getBlock());
        if (pipe == null) {
            return null;
        }

        TextureAtlasSprite target = pipeSheet(pipe);
        // Nothing to swap when the pipe has no sheet or already uses Create's.
        if (target == null || target.contents().name().equals(CREATE_PIPES)) {
            return null;
        }

        // The original sprite is looked up in the block atlas. If it is absent, no swap is made.
        TextureAtlasSprite original = Minecraft.getInstance().getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(CREATE_PIPES);
        if (original == null) {
            return null;
        }

        return new AtlasSwap(original, target);
    }

    private static @Nullable TextureAtlasSprite pipeSheet(Block pipe) {
        // The sheet is taken from the pipe's item model, so a pipe without an item model gets no
        // swap.
        BakedModel model = Minecraft.getInstance().getItemRenderer().getItemModelShaper().getItemModel(pipe.asItem());
        if (model == null) {
            return null;
        }
        // The sprite of the item model's first unculled quad is taken as the pipe's sheet.
        List<BakedQuad> quads = model.getQuads(null, null, RandomSource.create());
        return quads.isEmpty() ? null : quads.get(0).getSprite();
    }

    /** The plain fluid pipe registered by the block's own mod, or null when there isn't one. */
    static @Nullable Block pipeOfSameMod(Block block) {
        String namespace = BuiltInRegistries.BLOCK.getKey(block).getNamespace();
        // Results are cached per namespace, including misses. AIR marks a miss because
        // computeIfAbsent stores nothing for a null result.
        Block pipe = PIPE_BY_NAMESPACE.computeIfAbsent(namespace, BarrelConnectorRenderer::findPipe);
        return pipe == Blocks.AIR ? null : pipe;
    }

    private static Block findPipe(String namespace) {
        // Exact class match, so subclasses of FluidPipeBlock are skipped.
        for (Block candidate : BuiltInRegistries.BLOCK) {
            if (candidate.getClass() == FluidPipeBlock.class
                    && BuiltInRegistries.BLOCK.getKey(candidate).getNamespace().equals(namespace)) {
                return candidate;
            }
        }
        return Blocks.AIR;
    }

    private static final class AtlasSwap extends SpriteShiftEntry {
        private final TextureAtlasSprite from;
        private final TextureAtlasSprite to;

        AtlasSwap(TextureAtlasSprite from, TextureAtlasSprite to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public TextureAtlasSprite getOriginal() {
            return from;
        }

        @Override
        public TextureAtlasSprite getTarget() {
            return to;
        }
    }

    /** Rotates the north-facing model about the block centre so it faces {@code face}. */
    private static void orient(SuperByteBuffer buf, Direction face) {
        // Centering first makes each rotation pivot about the block centre rather than a corner.
        buf.center();
        switch (face) {
            case NORTH -> { } // the model already faces north
            case SOUTH -> buf.rotateYDegrees(180);
            case WEST -> buf.rotateYDegrees(90);
            case EAST -> buf.rotateYDegrees(270);
            // UP and DOWN turn about the X axis, and the four horizontal facings turn about Y.
            case UP -> buf.rotateXDegrees(90);
            case DOWN -> buf.rotateXDegrees(270);
        }
        buf.uncenter();
    }
}
