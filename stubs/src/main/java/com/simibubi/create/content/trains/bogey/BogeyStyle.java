// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyStyle.
package com.simibubi.create.content.trains.bogey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBogeyStyles;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A bogey look: an id, a cycle group, a display name and the bogey block (and renderer) for each size. */
public class BogeyStyle {
    public final ResourceLocation id;
    public final ResourceLocation cycleGroup;
    public final Component displayName;
    private final Map<BogeySizes.BogeySize, Supplier<? extends AbstractBogeyBlock<?>>> sizes;
    private final Map<BogeySizes.BogeySize, Supplier<Supplier<? extends SizeRenderer>>> renderers;

    /**
     * This stub's style holds only an id, a cycle group, a display name, and blocks and renderers
     * by size, unlike Create's style, which also carries a sound, contact and smoke particles and
     * default bogey data.
     */
    private BogeyStyle(ResourceLocation id, ResourceLocation cycleGroup, Component displayName,
                       Map<BogeySizes.BogeySize, Supplier<? extends AbstractBogeyBlock<?>>> sizes,
                       Map<BogeySizes.BogeySize, Supplier<Supplier<? extends SizeRenderer>>> renderers) {
        this.id = id;
        this.cycleGroup = cycleGroup;
        this.displayName = displayName;
        this.sizes = sizes;
        this.renderers = renderers;
    }

    public Set<BogeySizes.BogeySize> validSizes() {
        return sizes.keySet();
    }

    public AbstractBogeyBlock<?> getBlockForSize(BogeySizes.BogeySize size) {
        Supplier<? extends AbstractBogeyBlock<?>> block = sizes.get(size);
        return block == null ? null : block.get();
    }

    public SizeRenderer getRenderer(BogeySizes.BogeySize size) {
        Supplier<Supplier<? extends SizeRenderer>> renderer = renderers.get(size);
        return renderer == null ? null : renderer.get().get();
    }

    public void render(BogeySizes.BogeySize size, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int light, int overlay, float wheelAngle, CompoundTag bogeyData, boolean inContraption) {
        SizeRenderer renderer = getRenderer(size);
        if (renderer != null && renderer.renderer() != null)
            renderer.renderer().render(bogeyData, wheelAngle, partialTick, poseStack, buffers, light, overlay, inContraption);
    }

    /** Builds a style and adds it to the style registry. */
    public static class Builder {
        private final ResourceLocation id;
        private final ResourceLocation cycleGroup;
        private Component displayName;
        private final Map<BogeySizes.BogeySize, Supplier<? extends AbstractBogeyBlock<?>>> sizes = new LinkedHashMap<>();
        private final Map<BogeySizes.BogeySize, Supplier<Supplier<? extends SizeRenderer>>> renderers = new LinkedHashMap<>();

        public Builder(ResourceLocation id, ResourceLocation cycleGroup) {
            this.id = id;
            this.cycleGroup = cycleGroup;
            this.displayName = Component.translatable("bogey.style." + id.getNamespace() + "." + id.getPath());
        }

        public Builder displayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder size(BogeySizes.BogeySize size, Supplier<? extends AbstractBogeyBlock<?>> block,
                            Supplier<Supplier<? extends SizeRenderer>> renderer) {
            sizes.put(size, block);
            renderers.put(size, renderer);
            return this;
        }

        public BogeyStyle build() {
            BogeyStyle style = new BogeyStyle(id, cycleGroup, displayName, sizes, renderers);
            AllBogeyStyles.BOGEY_STYLES.put(id, style);
            AllBogeyStyles.CYCLE_GROUPS.computeIfAbsent(cycleGroup, g -> new LinkedHashMap<>()).put(id, style);
            return style;
        }
    }

    /** The immediate renderer and the visual factory for one size. */
    public record SizeRenderer(BogeyRenderer renderer, BogeyVisualizer visualizer) {
    }
}
