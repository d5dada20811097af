package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.BoilerBogeyClient;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The boiler bogey's bogey style and its {@link #CHOICE choice} for the casing picker.
 */
public final class BoilerBogeyStyles {
    /**
     * Not instantiable; holds only static constants.
     */
    private BoilerBogeyStyles() {
    }

    /** Cycle group of the boiler bogey style. */
    public static final ResourceLocation CYCLE_GROUP = LoconauticsConstants.id("boiler");

    /** The boiler style, small size only. */
    public static final BogeyStyle BOILER = new BogeyStyle.Builder(LoconauticsConstants.id("boiler"), CYCLE_GROUP)
        .displayName(Component.translatable("loconautics.bogey.style.boiler"))
        .size(BogeySizes.SMALL, BoilerBlocks.BOILER_BOGEY::get, () -> BoilerBogeyClient::smallRenderer).build();

    /** The boiler style in small size, for the casing picker. */
    public static final BogeyChoice CHOICE = new BogeyChoice(BOILER, BogeySizes.SMALL);

    /**
     * Intentionally empty; calling it loads the class, which creates the style and choice.
     */
    public static void init() {
    }
}
