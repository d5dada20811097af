/*
 * PaletteColors loads named color ramps from every palette_swap/colors json the resource manager
 * lists, then answers lookups from the finished map. load opens each file and hands each entry of
 * its "colors" object to readColor, which checks it and adds it to one shared map. A check that
 * logs and returns skips only that color, while a thrown exception ends the whole file, though
 * colors already added from it stay. get, defaults and pick only read the map, and pick falls back
 * to defaults for an empty list.
 */
package com.rallarel.loconautics.client.paletteswap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Colors parsed from the palette_swap/colors json files. a palette_swap source texture picks colors by name,
 * a missing name or a bad color is logged and skipped, a broken file is logged and the rest of it skipped.
 */
@OnlyIn(Dist.CLIENT)
public final class PaletteColors {

    /**
     * keys of listMatchingResources are the full file locations, used here only in log messages.
     */
    public static final FileToIdConverter FILES = FileToIdConverter.json("palette_swap/colors");

    /**
     * lowercase letters, digits and underscores only, names end up in texture ids.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]+");

    /**
     * each shade is an r g b triple in 0 to 255, and a stored ramp has two shades or more, dark to
     * light by brightness.
     */
    public record Color(String name, int[][] ramp) {}

    private final Map<String, Color> colors;

    private PaletteColors(Map<String, Color> colors) {
        this.colors = colors;
    }

    public static PaletteColors load(ResourceManager manager) {
        // insertion order, so defaults and pick return the same Color objects in a stable order.
        Map<String, Color> colors = new LinkedHashMap<>();
        for (var file : FILES.listMatchingResources(manager).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject root = GsonHelper.parse(reader);
                for (var entry : GsonHelper.getAsJsonObject(root, "colors").entrySet()) {
                    readColor(file.getKey(), entry.getKey(), entry.getValue(), colors);
                }
            } catch (IOException | RuntimeException e) {
                // a non-object "colors", a bad shade or a channel out of range all land here, so
                // the later entries of this file are lost too.
                LoconauticsConstants.LOGGER.error("[PaletteSwap] bad color file {}: {}", file.getKey(), e.getMessage());
            }
        }
        return new PaletteColors(colors);
    }

    private static void readColor(ResourceLocation file, String name, JsonElement json, Map<String, Color> into) {
        if (!NAME.matcher(name).matches()) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] {} skipped color {}, names are lowercase letters, digits and underscores", file, name);
            return;
        }
        // the first definition wins, in the order listMatchingResources gives the files, and later
        // ones are only warned about.
        if (into.containsKey(name)) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] {} skipped color {}, already defined", file, name);
            return;
        }
        // a value that is not an array throws here, which load catches as a RuntimeException.
        JsonArray shades = GsonHelper.convertToJsonArray(json, name);
        int[][] ramp = new int[shades.size()][];
        for (int i = 0; i < ramp.length; i++) {
            JsonArray channels = GsonHelper.convertToJsonArray(shades.get(i), name);
            if (channels.size() != 3) {
                throw new IllegalArgumentException("color " + name + " has a shade without three channels");
            }
            ramp[i] = new int[3];
            for (int c = 0; c < 3; c++) {
                ramp[i][c] = GsonHelper.convertToInt(channels.get(c), name);
                if (ramp[i][c] < 0 || ramp[i][c] > 255) {
                    throw new IllegalArgumentException("color " + name + " has a channel outside 0 to 255");
                }
            }
        }
        // brightness may stay equal between shades but not drop, so [[0,0,0],[255,255,255]] passes
        // and a lone shade fails.
        if (!PaletteSwap.validRamp(ramp)) {
            LoconauticsConstants.LOGGER.warn("[PaletteSwap] {} skipped color {}, a ramp needs two shades or more, dark to light", file, name);
            return;
        }
        into.put(name, new Color(name, ramp));
    }

    public Color get(String name) {
        return this.colors.get(name);
    }

    /** every color with a vanilla Dye name, in dye order. */
    public List<Color> defaults() {
        List<Color> defaults = new ArrayList<>();
        // follows DyeColor declaration order, and dyes with no color of that name are just left
        // out.
        for (DyeColor dye : DyeColor.values()) {
            Color color = this.colors.get(dye.getSerializedName());
            if (color != null) {
                defaults.add(color);
            }
        }
        return defaults;
    }

    /**
     * the colors a source texture asked for, the empty list means {@link #defaults()}, a name that is not defined
     * is logged and skipped.
     */
    public List<Color> pick(List<String> names) {
        // only an empty request falls back, so a list whose names are all unknown returns an empty
        // list.
        if (names.isEmpty()) {
            return defaults();
        }
        List<Color> picked = new ArrayList<>();
        for (String name : names) {
            Color color = this.colors.get(name);
            if (color == null) {
                LoconauticsConstants.LOGGER.warn("[PaletteSwap] no color named {}, skipped", name);
                continue;
            }
            picked.add(color);
        }
        return picked;
    }
}
