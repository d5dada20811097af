/*
 * Chooses which of eight baked models draws a piece, based on its place in a run. getModelData
 * collects the group, checks the two neighbours on the run axis derived from the block's
 * horizontal facing, and stores a Variant. getQuads and getRenderTypes then forward to the chosen
 * model. The along flag decides whether the run follows the facing or lies across it. Queries
 * without variant data, and fixed properties such as transforms and particle, use the single
 * model.
 */
package com.rallarel.loconautics.client.connected;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper that picks the piece's place in a run and delegates rendering to
 * one of several baked models.
 */
public class ConnectedVariantModel implements IDynamicBakedModel {

    /** Where the piece sits along its run, seen from the block's facing. */
    public enum Variant {
        /** No connected piece on either side. */
        SINGLE,
        /** Connected only toward the end side. */
        START,
        /** Connected on both sides. */
        MIDDLE,
        /** Connected only toward the start side, in a group of fewer than three. */
        END,
        /** Connected only toward the start side, in a group of three or more. */
        END_LONG,
        /**
         * The open-back counterparts of SINGLE, END and END_LONG, chosen when the block reports
         * backOpen.
         */
        SINGLE_OPEN,
        END_OPEN,
        END_LONG_OPEN,
    }

    /**
     * Set by getModelData and read by pick. When it is absent, the single model draws.
     */
    public static final ModelProperty<Variant> VARIANT = new ModelProperty<>();

    /** Group size from which an end piece uses the long end model. */
    private static final int LONG_RUN = 3;

    private final BakedModel single;
    private final BakedModel start;
    private final BakedModel middle;
    private final BakedModel end;
    private final BakedModel endLong;
    private final BakedModel singleOpen;
    private final BakedModel endOpen;
    private final BakedModel endLongOpen;

    /** Whether runs extend along the facing axis rather than across it. */
    private final boolean along;

    public ConnectedVariantModel(BakedModel single, BakedModel start,
                                 BakedModel middle, BakedModel end, BakedModel endLong,
                                 BakedModel singleOpen, BakedModel endOpen, BakedModel endLongOpen,
                                 boolean along) {
        this.along = along;
        this.single = single;
        this.start = start;
        this.middle = middle;
        this.end = end;
        this.endLong = endLong;
        this.singleOpen = singleOpen;
        this.endOpen = endOpen;
        this.endLongOpen = endLongOpen;
    }

    /**
     * Missing data, as with ModelData.EMPTY, falls back to the single model.
     */
    private BakedModel pick(@NotNull ModelData data) {
        Variant variant = data.get(VARIANT);
        if (variant == null) return single;
        return switch (variant) {
            case SINGLE -> single;
            case START -> start;
            case MIDDLE -> middle;
            case END -> end;
            case END_LONG -> endLong;
            case SINGLE_OPEN -> singleOpen;
            case END_OPEN -> endOpen;
            case END_LONG_OPEN -> endLongOpen;
        };
    }

    @NotNull
    @Override
    public ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
        if (state.getBlock() instanceof ConnectedBlock block) {
            // Without a horizontal facing there is no run axis, so the data is left unchanged and
            // pick falls back to single.
            if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return modelData;
            Set<BlockPos> group = block.connectionBounds().group(block, level, state, block.groupAnchor(level, state, pos), pos);
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Example: facing NORTH with along false puts the start side west and the end side
            // east. With along true, the start side is north and the end side is south.
            Direction startSide = along ? facing : facing.getCounterClockWise();
            Direction endSide = along ? facing.getOpposite() : facing.getClockWise();
            boolean toStart = group.contains(pos.relative(startSide));
            boolean toEnd = group.contains(pos.relative(endSide));
            Variant variant;
            // Example: three pieces at x, x+1 and x+2 on an east-west run facing north, with along
            // false. Piece x has only an east neighbour and becomes START, and x+1 has both
            // neighbours and becomes MIDDLE. Piece x+2 has only a west neighbour, and the group
            // size of 3 reaches LONG_RUN, so it becomes END_LONG. The size counts the whole group,
            // not just this run.
            if (toStart && toEnd) variant = Variant.MIDDLE;
            else if (toEnd) variant = Variant.START;
            else if (toStart) variant = group.size() >= LONG_RUN ? Variant.END_LONG : Variant.END;
            else variant = Variant.SINGLE;
            // An open back changes only single and end pieces; START and MIDDLE keep their closed
            // models.
            if (block.backOpen(level, state, pos)) {
                variant = switch (variant) {
                    case SINGLE -> Variant.SINGLE_OPEN;
                    case END -> Variant.END_OPEN;
                    case END_LONG -> Variant.END_LONG_OPEN;
                    default -> variant;
                };
            }
            return modelData.derive().with(VARIANT, variant).build();
        }
        return modelData;
    }

    @NotNull
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand, @NotNull ModelData extraData, @Nullable RenderType renderType) {
        // Forwards with ModelData.EMPTY, so the chosen model never sees VARIANT or any other data
        // supplied here.
        return pick(extraData).getQuads(state, side, rand, ModelData.EMPTY, renderType);
    }

    @NotNull
    @Override
    public ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand, @NotNull ModelData data) {
        // Render types follow the chosen model, so different variants can render in different
        // layers.
        return pick(data).getRenderTypes(state, rand, ModelData.EMPTY);
    }

    @NotNull
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    /**
     * These fixed properties come from the single model, the same one used when no variant is set.
     */
    @Override public boolean useAmbientOcclusion() { return single.useAmbientOcclusion(); }
    @Override public boolean isGui3d() { return single.isGui3d(); }
    @Override public boolean usesBlockLight() { return single.usesBlockLight(); }
    public boolean isCustomRenderer() { return false; }
    @NotNull @Override public ItemTransforms getTransforms() { return single.getTransforms(); }
    @NotNull public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    @NotNull @Override public TextureAtlasSprite getParticleIcon() { return single.getParticleIcon(); }
}
