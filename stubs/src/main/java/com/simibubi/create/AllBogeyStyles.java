// Stand-in for Create: com.simibubi.create.AllBogeyStyles.
package com.simibubi.create;

import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import net.minecraft.resources.ResourceLocation;

/** The bogey style registry: every built style by id, and the styles of each cycle group. */
public class AllBogeyStyles {
    public static final Map<ResourceLocation, BogeyStyle> BOGEY_STYLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, Map<ResourceLocation, BogeyStyle>> CYCLE_GROUPS = new LinkedHashMap<>();

    /**
     * Each size's renderer factory yields null here; Create's standard style gives each size a
     * renderer.
     */
    public static final BogeyStyle STANDARD = new BogeyStyle.Builder(Create.asResource("standard"), Create.asResource("standard"))
        .size(BogeySizes.SMALL, () -> (AbstractBogeyBlock<?>) AllBlocks.SMALL_BOGEY.get(), () -> () -> null)
        .size(BogeySizes.LARGE, () -> (AbstractBogeyBlock<?>) AllBlocks.LARGE_BOGEY.get(), () -> () -> null)
        .build();
}
