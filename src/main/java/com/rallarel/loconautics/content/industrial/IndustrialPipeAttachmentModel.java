/*
 * Adds the industrial attachments, casing and bracket quads to the wrapped pipe model.
 * getModelData runs per position while a chunk section is built and snapshots what the pipe shows
 * into a PipeData stored under a private model property. getQuads later reads that snapshot back
 * for each side and render type, then appends the matching partial-model quads to the base ones.
 * The two methods share nothing else, so any new piece has to be captured in getModelData before
 * getQuads can draw it.
 */
package com.rallarel.loconautics.content.industrial;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Iterate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An industrial pipe-family model with its per-face attachments (connections, rims, drains), its
 * casing and its bracket added to the block's own quads. The attachment and casing models are the
 * industrial ones from {@link LoconauticsPartialModels}; which ones show is read from the pipe's
 * fluid transport and bracket behaviours when the chunk section is built.
 */
@OnlyIn(Dist.CLIENT)
public class IndustrialPipeAttachmentModel extends BakedModelWrapper<BakedModel> {

    /**
     * A private key, so only this class writes and reads the PipeData it carries.
     */
    private static final ModelProperty<PipeData> PIPE = new ModelProperty<>();

    private IndustrialPipeAttachmentModel(BakedModel template) {
        super(template);
    }

    /** Wraps {@code template}; the result is lit with ambient occlusion. */
    public static BakedModel withAO(BakedModel template) {
        return new IndustrialPipeAttachmentModel(template);
    }

    /** What the pipe at one position shows: an attachment per face, the casing, and a bracket. */
    private record PipeData(Map<Direction, FluidTransportBehaviour.AttachmentTypes> attachments, boolean encased,
            @Nullable BlockState bracket) {}

    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos,
            @NotNull BlockState state, @NotNull ModelData modelData) {
        // An EnumMap walks faces in Direction order, so attachment quads are appended in a stable
        // order.
        Map<Direction, FluidTransportBehaviour.AttachmentTypes> attachments = new EnumMap<>(Direction.class);
        FluidTransportBehaviour transport = BlockEntityBehaviour.get(level, pos, FluidTransportBehaviour.TYPE);
        // Without a transport behaviour (block entity not loaded yet) every face shows nothing.
        if (transport != null) {
            for (Direction d : Iterate.directions) {
                // Every face gets an entry. How many models it adds is decided later by that
                // value's partials list, which may be empty.
                attachments.put(d, transport.getRenderedRimAttachment(level, pos, state, d));
            }
        }
        // The bracket is looked up on its own, so it still shows when the transport behaviour is
        // missing.
        BracketedBlockEntityBehaviour bracket = BlockEntityBehaviour.get(level, pos, BracketedBlockEntityBehaviour.TYPE);
        // The casing decision uses Create's shared fluid pipe rule.
        PipeData data = new PipeData(attachments, FluidPipeBlock.shouldDrawCasing(level, pos, state),
                bracket == null ? null : bracket.getBracket());
        // The wrapped model's data is extended rather than replaced, so anything it stored for
        // itself still reaches super.getQuads.
        return super.getModelData(level, pos, state, modelData).derive().with(PIPE, data).build();
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
            @NotNull RandomSource rand, @NotNull ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> quads = super.getQuads(state, side, rand, data, renderType);
        PipeData pipe = data.get(PIPE);
        // Item models and blocks built before their data is known get the plain model.
        if (pipe == null) return quads;

        // New quads go into a fresh list, so the wrapped model's list is never changed.
        List<BakedQuad> all = new ArrayList<>(quads);
        for (Map.Entry<Direction, FluidTransportBehaviour.AttachmentTypes> face : pipe.attachments().entrySet()) {
            for (FluidTransportBehaviour.AttachmentTypes.ComponentPartials part : face.getValue().partials) {
                // Attachment models are looked up by component part, then by face. For example, a
                // face whose attachment has two parts adds the quads of two models oriented to
                // that face.
                add(all, LoconauticsPartialModels.INDUSTRIAL_PIPE_ATTACHMENTS.get(part).get(face.getKey()),
                        state, side, rand, data, renderType);
            }
        }
        if (pipe.encased()) {
            add(all, LoconauticsPartialModels.INDUSTRIAL_PIPE_CASING, state, side, rand, data, renderType);
        }
        if (pipe.bracket() != null) {
            // The bracket is drawn with the model of its own block state, fetched from the game's
            // block renderer each time quads are requested.
            BakedModel bracket = Minecraft.getInstance().getBlockRenderer().getBlockModel(pipe.bracket());
            // The same side, random, data and render type are passed, so bracket quads are split
            // by face and layer the same way as the pipe's.
            all.addAll(bracket.getQuads(pipe.bracket(), side, rand, data, renderType));
        }
        return all;
    }

    private static void add(List<BakedQuad> quads, PartialModel partial, @Nullable BlockState state,
            @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        BakedModel model = partial.get();
        // A partial whose model failed to load adds nothing rather than failing the whole section.
        if (model != null) quads.addAll(model.getQuads(state, side, rand, data, renderType));
    }

    @Override
    public boolean useAmbientOcclusion() {
        // Forced on for the whole combined model, whatever the wrapped model reports.
        return true;
    }
}
