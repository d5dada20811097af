/*
 * Picks the four colours a hose nozzle jet is drawn with for a fluid stack, on the client only.
 * of() tries the spray-colour table first, then the water tag, then the fluid's still texture.
 * Only the texture path reaches sampleTexture, and its result is kept in a static map keyed by
 * texture location.
 */
package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.spray.HoseSprayColors;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Four jet colours per fluid: a spray-colour override if one exists, fixed
 * blues for water and texture-less fluids, otherwise opaque colours sampled
 * from the fluid's tinted still texture (white where sampling fails). Sampled
 * colours are cached per texture.
 */
@OnlyIn(Dist.CLIENT)
final class HoseJetColors {
    /** Light blue tones used for water. */
    private static final int[] WATER_COLORS =
            {0xFF99CCFF, 0xFF88BEF5, 0xFFAEDBFF, 0xFF7FB8F0};

    /**
     * The key is the texture alone, so the tint of the first stack sampled for a texture is baked
     * into the colours every later stack with that texture receives.
     */
    private static final Map<ResourceLocation, int[]> FLUID_COLOR_CACHE = new HashMap<>();

    private HoseJetColors() {}

    public static int[] of(FluidStack stack) {
        Fluid fluid = stack.getFluid();
        int[] override = HoseSprayColors.get(fluid);
        if (override != null) return override;
        if (fluid.builtInRegistryHolder().is(FluidTags.WATER)) return WATER_COLORS;
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
        ResourceLocation tex = ext.getStillTexture(stack);
        // Without a still texture there is nothing to sample, so the water blues are used.
        if (tex == null) return WATER_COLORS;
        return FLUID_COLOR_CACHE.computeIfAbsent(tex, t -> sampleTexture(t, ext.getTintColor(stack)));
    }

    /**
     * Picks up to four random pixels, retrying up to 16 times per slot to find one that is not
     * near-transparent. Each pixel is multiplied by the tint.
     */
    private static int[] sampleTexture(ResourceLocation sprite, int tint) {
        // A slot stays white if the texture is missing, reading fails, or 16 tries find no opaque
        // pixel.
        int[] out = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
        // A sprite id such as ns:block/foo maps to the file ns:textures/block/foo.png.
        ResourceLocation png = ResourceLocation.fromNamespaceAndPath(
                sprite.getNamespace(), "textures/" + sprite.getPath() + ".png");
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        Optional<Resource> resource = rm.getResource(png);
        if (resource.isEmpty()) return out;
        try (InputStream in = resource.get().open(); NativeImage img = NativeImage.read(in)) {
            int w = img.getWidth();
            // Animation frames stack downward, so capping y at the width keeps samples in the
            // first frame; a 16x512 sheet samples y from 0 to 15.
            int frame = Math.min(w, img.getHeight()); // animated sheets: first frame is square
            // The tint's RGB channels become 0–1 multipliers, and its alpha is ignored.
            float tr = ((tint >> 16) & 0xFF) / 255f;
            float tg = ((tint >> 8) & 0xFF) / 255f;
            float tb = (tint & 0xFF) / 255f;
            Random rnd = new Random();
            for (int i = 0; i < 4; i++) {
                for (int tryN = 0; tryN < 16; tryN++) {
                    int px = img.getPixelRGBA(rnd.nextInt(w), rnd.nextInt(frame));
                    // Pixels with alpha under 20 count as empty and trigger another try.
                    if (((px >> 24) & 0xFF) < 20) continue;
                    // The pixel int holds red in its low byte and blue in bits 16–23. Each channel
                    // is scaled by its tint, so red 200 with tint red 0x80 gives about 100. The
                    // result is repacked as opaque ARGB.
                    int r = (int) ((px & 0xFF) * tr);
                    int g = (int) (((px >> 8) & 0xFF) * tg);
                    int b = (int) (((px >> 16) & 0xFF) * tb);
                    out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    break;
                }
            }
        } catch (Exception e) {
            // On failure, slots already filled keep their sampled colours and the rest stay white.
            LoconauticsConstants.LOGGER.debug("Nozzle sprite tint sample failed, using white fallback", e);
        }
        return out;
    }
}
