package com.rallarel.loconautics.content.casingpicker;

import com.rallarel.loconautics.compat.railways.RailwaysBogeyChoice;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.AllBogeyStyles;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * A bogey style and size pair. Without Railways installed this is always Create's standard
 * small bogey.
 */
public record BogeyChoice(BogeyStyle style, BogeySizes.BogeySize size) {

    public static final BogeyChoice CREATE_STANDARD = new BogeyChoice(AllBogeyStyles.STANDARD, BogeySizes.SMALL);

    /**
     * Stored by id, so decoding looks the style and size up again. An unknown or removed style
     * loads as the standard bogey instead of failing.
     */
    public static final Codec<BogeyChoice> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("style").forGetter(c -> c.style().id),
            ResourceLocation.CODEC.fieldOf("size").forGetter(c -> c.size().id())
    ).apply(i, BogeyChoice::fromIds));

    /**
     * The network form uses the same ids and the same fallback.
     */
    public static final StreamCodec<ByteBuf, BogeyChoice> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, c -> c.style().id,
            ResourceLocation.STREAM_CODEC, c -> c.size().id(),
            BogeyChoice::fromIds
    );

    /** The player's selected bogey with Railways installed, otherwise the Create standard. */
    public static BogeyChoice of(UUID player) {
        // Without Railways there is no per-player selection.
        return ModList.get().isLoaded("railways") ? RailwaysBogeyChoice.selected(player) : CREATE_STANDARD;
    }

    /** Unknown or incompatible ids fall back to the standard bogey. */
    private static BogeyChoice fromIds(ResourceLocation styleId, ResourceLocation sizeId) {
        BogeyStyle style = AllBogeyStyles.BOGEY_STYLES.get(styleId);
        BogeySizes.BogeySize size = BogeySizes.all().get(sizeId);
        // Also rejects a known size that this style does not offer.
        if (style == null || size == null || !style.validSizes().contains(size)) return CREATE_STANDARD;
        return new BogeyChoice(style, size);
    }

    public boolean isStandard() {
        // Only the style is compared, so the standard style counts as standard at any size.
        return style == AllBogeyStyles.STANDARD;
    }

    /** The bogey block of this style for this size. */
    public AbstractBogeyBlock<?> block() {
        return style.getBlockForSize(size);
    }
}
