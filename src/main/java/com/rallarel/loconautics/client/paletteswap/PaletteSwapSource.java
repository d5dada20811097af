package com.rallarel.loconautics.client.paletteswap;

import com.rallarel.loconautics.LoconauticsConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * the atlas source that paints the colors of {@link PaletteColors} onto a source texture.
 *
 * <pre>{@code
 * {
 *   "type": "loconautics:palette_swap",
 *   "source": "minecraft:item/iron_axe",
 *   "from": "iron",
 *   "target": "minecraft:item/{color}_axe",
 *   "colors": ["red", "yellow"]
 * }
 * }</pre>
 *
 * {@code source} is the same resource a vanilla single source points at, {@code from} names the color it is already
 * painted in, {@code target} names the textures it is swapped onto, one per color, {@code {color}} is where the
 * color's name goes. {@code colors} defaults to every color named after a dye. {@code keep}, {@code sat} and
 * {@code gamma} tune the swap, {@code ignore} lists areas that are left alone.
 */
@OnlyIn(Dist.CLIENT)
public record PaletteSwapSource(ResourceLocation source, String from, String target, List<String> colors,
                                 double keep, double sat, double gamma,
                                 List<List<Integer>> ignore) implements SpriteSource {

    /** where the swapped color's name goes in {@code target}. */
    public static final String COLOR_TOKEN = "{color}";

    public static final ResourceLocation ID = LoconauticsConstants.id("palette_swap");

    public static final MapCodec<PaletteSwapSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("source").forGetter(PaletteSwapSource::source),
            Codec.STRING.fieldOf("from").forGetter(PaletteSwapSource::from),
            Codec.STRING.flatXmap(PaletteSwapSource::checkTarget, PaletteSwapSource::checkTarget)
                    .fieldOf("target").forGetter(PaletteSwapSource::target),
            Codec.STRING.listOf().optionalFieldOf("colors", List.of()).forGetter(PaletteSwapSource::colors),
            Codec.DOUBLE.optionalFieldOf("keep", PaletteSwap.Knobs.DEFAULT.keep()).forGetter(PaletteSwapSource::keep),
            Codec.DOUBLE.optionalFieldOf("sat", PaletteSwap.Knobs.DEFAULT.sat()).forGetter(PaletteSwapSource::sat),
            Codec.DOUBLE.optionalFieldOf("gamma", PaletteSwap.Knobs.DEFAULT.gamma()).forGetter(PaletteSwapSource::gamma),
            // areas left alone, x y width height in pixels
            Codec.INT.listOf().listOf().optionalFieldOf("ignore", List.of()).forGetter(PaletteSwapSource::ignore)
    ).apply(i, PaletteSwapSource::new));

    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    private static final FileToIdConverter TEXTURES = new FileToIdConverter("textures", ".png");

    private static DataResult<String> checkTarget(String target) {
        if (!target.contains(COLOR_TOKEN)) {
            return DataResult.error(() -> "target needs " + COLOR_TOKEN + " in it, got " + target);
        }
        // color names are lowercase letters, digits and underscores, characters every id accepts,
        // so if this placeholder parses the parse below holds too
        if (ResourceLocation.tryParse(target.replace(COLOR_TOKEN, "color")) == null) {
            return DataResult.error(() -> "target is not a valid texture id: " + target);
        }
        return DataResult.success(target);
    }

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output output) {
        // the source id becomes textures/<path>.png, the same file a vanilla single source reads
        var file = TEXTURES.idToFile(this.source);
        var resource = resourceManager.getResource(file);
        if (resource.isEmpty()) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] source texture {} not found, nothing swapped", this.source);
            return;
        }
        // the swap builds one frame with empty metadata, so an animated strip would turn into one
        // tall still sprite
        if (isAnimated(resource.get())) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] source texture {} is animated, nothing swapped", this.source);
            return;
        }

        // the color files are read again for every palette_swap entry run
        var palette = PaletteColors.load(resourceManager);
        var from = palette.get(this.from);
        if (from == null) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] no color named {} to swap from, {} skipped", this.from, this.source);
            return;
        }

        var knobs = new PaletteSwap.Knobs(this.keep, this.sat, this.gamma);
        for (var to : palette.pick(this.colors)) {
            // swapping into the same color would only register a second copy of the source under a
            // new id
            if (to.name().equals(this.from)) {
                continue; // the color it is already painted in
            }
            // one sprite per picked color, a color listed twice adds the same id twice
            var id = ResourceLocation.parse(this.target.replace(COLOR_TOKEN, to.name()));
            // the loader runs later, the source is opened and read once per color then
            output.add(id, resourceLoader -> swapped(resource.get(), from, to, knobs, this.ignore, id));
        }
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    private static boolean isAnimated(Resource resource) {
        try {
            return resource.metadata().getSection(AnimationMetadataSection.SERIALIZER).isPresent();
        } catch (IOException e) {
            // unreadable metadata counts as not animated, the swap goes ahead
            return false;
        }
    }

    private static SpriteContents swapped(Resource resource, PaletteColors.Color from, PaletteColors.Color to,
                                          PaletteSwap.Knobs knobs, List<List<Integer>> ignore, ResourceLocation id) {
        // both the stream and the source image are closed on leaving, out is handed to
        // SpriteContents
        try (InputStream stream = resource.open(); var pixels = NativeImage.read(stream)) {
            // a new image, the source pixels are closed here
            var out = PaletteSwap.recolor(pixels, from.ramp(), to.ramp(), knobs, ignore);
            return new SpriteContents(id, new FrameSize(out.getWidth(), out.getHeight()), out, ResourceMetadata.EMPTY);
        } catch (IOException e) {
            // a source that cannot be read fails this sprite's load unchecked
            throw new IllegalStateException("could not read palette swap source for " + id, e);
        }
    }
}
