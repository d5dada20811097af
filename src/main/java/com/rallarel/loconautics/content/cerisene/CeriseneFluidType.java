package com.rallarel.loconautics.content.cerisene;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The fluid type of liquid Cerisene: denser and more viscous than water, self-luminous, and with a
 * translucent tint supplied by {@link #clientExtensions}.
 */
public final class CeriseneFluidType extends FluidType {
    /**
     * Texture ids for the still and flowing sprites.
     */
    private static final ResourceLocation STILL = LoconauticsConstants.id("block/cerisene/still");
    private static final ResourceLocation FLOWING = LoconauticsConstants.id("block/cerisene/flow");

    public CeriseneFluidType(FluidType.Properties properties) {
        super(properties);
    }

    /**
     * Builds the client-side look data: the still and flowing textures paired with the fluid tint.
     */
    public static IClientFluidTypeExtensions clientExtensions() {
        // A new instance on every call; the three overrides are all it supplies.
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return FLOWING;
            }

            @Override
            public int getTintColor() {
                // ARGB: alpha 200 of 255 leaves the fluid partly see-through, and the white tint
                // keeps the texture colours.
                return CeriseneTuning.FLUID_TINT;
            }
        };
    }
}
