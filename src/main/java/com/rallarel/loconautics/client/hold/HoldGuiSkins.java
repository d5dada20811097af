/*
 * Builds and caches recolored GUI textures for the hold lever display, one for each pair of
 * clamped body variant and knob color. On a cache miss, get builds the texture from the
 * brass-authored sheet in two passes. The first swaps the brass palette to the body's frame color
 * within CURSOR_AREAS. The second swaps it to a shade ramp read from the knob's cell of the lever
 * atlas within EVERYTHING_BUT_CURSOR. Built textures are registered with the texture manager, and
 * a resource reload releases them and empties the cache, so later calls rebuild from the new
 * resources.
 */
package com.rallarel.loconautics.client.hold;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.paletteswap.PaletteColors;
import com.rallarel.loconautics.client.paletteswap.PaletteSwap;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Per-body/knob-color GUI textures for the hold-to-open lever display, built by {@link PaletteSwap}. */
@OnlyIn(Dist.CLIENT)
public final class HoldGuiSkins implements ResourceManagerReloadListener {

    public static final HoldGuiSkins INSTANCE = new HoldGuiSkins();

    private static final ResourceLocation SHEET =
            LoconauticsConstants.id("textures/gui/hold/value.png");
    private static final ResourceLocation KNOB_SHEET =
            LoconauticsConstants.id("textures/block/controls/lever_atlas.png");

    private static final String SOURCE_COLOR = "brass"; // the palette value.png is authored in
    /** body variant -> palette color name for the lever frame. Variant 2 (brass) is the source color, so it is used untouched. */
    private static final String[] COLOR_BY_BODY = {"red", "industrial", SOURCE_COLOR, "andesite"};
    /** body variant -> tint shaping for the frame recolor. */
    private static final PaletteSwap.Knobs[] FRAME_KNOBS_BY_BODY = {
            new PaletteSwap.Knobs(0.9, 1.0, 1.2),   // red
            new PaletteSwap.Knobs(0.5, 0.25, 2.3),  // industrial
            PaletteSwap.Knobs.DEFAULT,              // brass, untouched
            new PaletteSwap.Knobs(0.6, 0.9, 1.6)    // andesite
    };
    /**
     * Index into COLOR_BY_BODY whose frame color is the source color itself, so build copies the
     * sheet instead of running the frame pass.
     */
    private static final int BRASS_BODY = 2;
    /** Tint shaping for the knob recolor. */
    private static final PaletteSwap.Knobs HANDLE_KNOBS = new PaletteSwap.Knobs(0.6, 0.9, 1.4);

    /**
     * The knob's 4x4 cell in the lever atlas: color N sits at column {@code N % 5}, row {@code N / 5}, with cells
     * 5 px apart starting at (2, 16).
     */
    private static final int KNOB_X = 2;
    private static final int KNOB_Y = 16;
    private static final int KNOB_STRIDE = 5;
    private static final int KNOB_SIZE = 4;
    private static final int KNOBS_PER_ROW = 5;

    /** Regions (x, y, width, height) handed to the frame and knob recolor passes. */
    private static final List<List<Integer>> CURSOR_AREAS = List.of(List.of(0, 14, 64, 14), List.of(0, 49, 22, 20));
    /**
     * The three rectangles cover a 256-square sheet except the 64x14 strip at (0, 14).
     */
    private static final List<List<Integer>> EVERYTHING_BUT_CURSOR =
            List.of(List.of(0, 0, 256, 14), List.of(0, 28, 256, 228), List.of(64, 14, 192, 14));

    /**
     * The tint is a packed 0xRRGGBB value with no alpha byte; fallbacks use white.
     */
    public record Skin(ResourceLocation texture, int tint) {}

    private final Map<Integer, Skin> skins = new HashMap<>();

    private HoldGuiSkins() {}

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        Minecraft mc = Minecraft.getInstance();
        for (Skin skin : skins.values()) {
            mc.getTextureManager().release(skin.texture());
        }
        skins.clear();
    }

    /**
     * Out-of-range bodies are clamped, so 9 becomes 3 and -1 becomes 0. The key is body in the
     * bits above the low eight, ORed with the knob color: body 1 with color 7 gives 0x107. Keys
     * stay distinct only while handleColor lies in 0..255.
     */
    public Skin get(int bodyVariant, int handleColor) {
        int body = Mth.clamp(bodyVariant, 0, COLOR_BY_BODY.length - 1);
        return skins.computeIfAbsent(body << 8 | handleColor, k -> build(body, handleColor));
    }

    private Skin build(int body, int handleColor) {
        Minecraft mc = Minecraft.getInstance();
        ResourceManager resources = mc.getResourceManager();
        PaletteColors colors = PaletteColors.load(resources);
        PaletteColors.Color brass = colors.get(SOURCE_COLOR);
        PaletteColors.Color frame = colors.get(COLOR_BY_BODY[body]);
        int[][] knob = knobRamp(resources, handleColor);
        // Fallback skins are returned into the cache too, so a missing palette is not retried
        // until the next reload.
        if (brass == null || frame == null || knob == null) {
            LoconauticsConstants.LOGGER.warn("[HoldGui] missing palette for body {} knob {}", body, handleColor);
            return new Skin(SHEET, 0xFFFFFF);
        }
        try (InputStream in = resources.getResourceOrThrow(SHEET).open();
             NativeImage source = NativeImage.read(in)) {
            // The brass body takes a copy rather than source itself, because the try block closes
            // source and framed is closed separately after the knob pass.
            NativeImage framed = body == BRASS_BODY ? copy(source)
                    : PaletteSwap.recolor(source, brass.ramp(), frame.ramp(), FRAME_KNOBS_BY_BODY[body], CURSOR_AREAS);
            NativeImage output = PaletteSwap.recolor(framed, brass.ramp(), knob, HANDLE_KNOBS, EVERYTHING_BUT_CURSOR);
            framed.close();
            // Body 1 with knob color 7 registers as hold_gui/1_7.
            ResourceLocation id = LoconauticsConstants.id("hold_gui/" + body + "_" + handleColor);
            mc.getTextureManager().register(id, new DynamicTexture(output));
            return new Skin(id, tint(knob));
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.warn("[HoldGui] could not read {}: {}", SHEET, e.getMessage());
            return new Skin(SHEET, 0xFFFFFF);
        }
    }

    private static NativeImage copy(NativeImage source) {
        NativeImage out = new NativeImage(NativeImage.Format.RGBA, source.getWidth(), source.getHeight(), false);
        out.copyFrom(source);
        return out;
    }

    private static int[][] knobRamp(ResourceManager resources, int handleColor) {
        Optional<Resource> resource = resources.getResource(KNOB_SHEET);
        if (resource.isEmpty()) return null;
        // Color 7 sits at column 2, row 1, giving x0 = 2 + 5 * 2 = 12 and y0 = 16 + 5 = 21; the
        // cell then spans x 12..15 and y 21..24.
        int x0 = KNOB_X + KNOB_STRIDE * (handleColor % KNOBS_PER_ROW);
        int y0 = KNOB_Y + KNOB_STRIDE * (handleColor / KNOBS_PER_ROW);
        try (InputStream in = resource.get().open();
             NativeImage atlas = NativeImage.read(in)) {
            // Keyed by luminance, so the ramp runs dark to light; pixels of equal brightness collapse into one shade.
            TreeMap<Double, int[]> shades = new TreeMap<>();
            for (int y = y0; y < y0 + KNOB_SIZE; y++) {
                for (int x = x0; x < x0 + KNOB_SIZE; x++) {
                    // Cells past the atlas edge are skipped pixel by pixel rather than failing.
                    if (x >= atlas.getWidth() || y >= atlas.getHeight()) continue;
                    int abgr = atlas.getPixelRGBA(x, y);
                    // Fully transparent pixels carry no shade and are left out.
                    if (abgr >>> 24 == 0) continue;
                    // getPixelRGBA packs the pixel as ABGR here, so red is the low byte and blue
                    // the third.
                    int r = abgr & 0xFF, g = abgr >> 8 & 0xFF, b = abgr >> 16 & 0xFF;
                    // Rec. 601 luma weights: pure white gives 255.0 and pure black 0.0.
                    shades.put(0.299 * r + 0.587 * g + 0.114 * b, new int[]{r, g, b});
                }
            }
            List<int[]> ramp = new ArrayList<>(shades.values());
            // An all-transparent cell yields null, which build treats as a missing palette.
            if (ramp.isEmpty()) return null;
            // A one-shade cell is doubled so the ramp always has at least two entries.
            if (ramp.size() == 1) ramp.add(ramp.get(0));
            return ramp.toArray(new int[0][]);
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.warn("[HoldGui] could not read {}: {}", KNOB_SHEET, e.getMessage());
            return null;
        }
    }

    private static int tint(int[][] ramp) {
        // Picks the middle shade: a ramp of 4 uses index 2, the third from dark; a ramp of 2 uses
        // index 1.
        int[] mid = ramp[ramp.length / 2];
        return mid[0] << 16 | mid[1] << 8 | mid[2];
    }
}
