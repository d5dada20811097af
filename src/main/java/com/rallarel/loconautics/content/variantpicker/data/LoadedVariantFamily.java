package com.rallarel.loconautics.content.variantpicker.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.foundation.ColorOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/**
 * A parsed variant-family JSON file (see {@link VariantFamilyLoader}).
 *
 * <p>The file lists {@code types}, each with a {@code name}, an optional
 * colourless {@code block}, {@code colors} keyed by colour name, an optional
 * ordered {@code materials} list and a {@code wrapped} map of colour name to
 * material name to block id. A {@code blocks} array adds one colourless type
 * per block id.
 *
 * <p>Colour names are {@link ColorOrder} names or {@code "colorless"}, which
 * maps to slot 16.
 */
public record LoadedVariantFamily(List<Type> types) {

    /**
     * One type within a family: its blocks keyed by colour slot, its ordered
     * wrap materials ({@code []} when there are none) and its wrapped blocks
     * keyed by colour slot, then material index.
     */
    public record Type(String name, Map<Integer, ResourceLocation> colors, List<String> materials,
                       Map<Integer, Map<Integer, ResourceLocation>> wrapped) {}

    /** A {@link ColorOrder} name or {@code "colorless"} in the data file to its palette index, or -1. */
    public static int colorIndex(String name) {
        // "colorless" is slot 16, the same slot used for a type's block and for blocks entries.
        if (name.equals("colorless")) return 16;
        // Extra colour names are tried before dye names, so an extra name equal to a dye name
        // takes its extra index.
        int extra = ColorOrder.extraIndex(name);
        if (extra >= 0) return extra;
        // Unknown names give -1, and callers skip those entries.
        DyeColor dye = DyeColor.byName(name, null);
        return dye == null ? -1 : ColorOrder.indexOf(dye);
    }

    /** Parses a family JSON object with a {@code blocks} array and/or a {@code types} array. */
    public static LoadedVariantFamily fromJson(JsonObject root) {
        List<Type> types = new ArrayList<>();
        // A "blocks" array: one colourless type per block id.
        if (root.has("blocks")) {
            // Each id becomes its own type, named by the id, with no materials and no wrapped
            // blocks.
            for (JsonElement el : root.getAsJsonArray("blocks")) {
                ResourceLocation id = ResourceLocation.parse(el.getAsString());
                Map<Integer, ResourceLocation> colors = new LinkedHashMap<>();
                colors.put(16, id);
                types.add(new Type(id.toString(), colors, List.of(), Map.of()));
            }
        }
        // A file with only blocks is complete here. Types from blocks always precede those from
        // types.
        if (!root.has("types")) return new LoadedVariantFamily(types);

        for (JsonElement el : root.getAsJsonArray("types")) {
            JsonObject t = el.getAsJsonObject();
            // name is required. If it is missing, this throws, and the loader drops the whole
            // file.
            String name = t.get("name").getAsString();
            Map<Integer, ResourceLocation> colors = new LinkedHashMap<>();
            // A "colorless" key in colors is put later and so overrides block.
            if (t.has("block"))
                colors.put(16, ResourceLocation.parse(t.get("block").getAsString()));
            if (t.has("colors"))
                for (Map.Entry<String, JsonElement> e : t.getAsJsonObject("colors").entrySet()) {
                    int ci = colorIndex(e.getKey());
                    // Colour keys that name no palette slot are dropped without error.
                    if (ci >= 0) colors.put(ci, ResourceLocation.parse(e.getValue().getAsString()));
                }
            // Wrap-set materials (ordered), then the (colour, material) -> block grid.
            List<String> materials = new ArrayList<>();
            if (t.has("materials"))
                for (JsonElement m : t.getAsJsonArray("materials")) materials.add(m.getAsString());
            Map<Integer, Map<Integer, ResourceLocation>> wrapped = new LinkedHashMap<>();
            // Without materials no material name can resolve, so wrapped is ignored.
            if (t.has("wrapped") && !materials.isEmpty())
                for (Map.Entry<String, JsonElement> ce : t.getAsJsonObject("wrapped").entrySet()) {
                    int ci = colorIndex(ce.getKey());
                    if (ci < 0) continue;
                    Map<Integer, ResourceLocation> row = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> me : ce.getValue().getAsJsonObject().entrySet()) {
                        // The material index is the position in materials. A repeated name
                        // resolves to its first occurrence, and an unknown name is skipped.
                        int mi = materials.indexOf(me.getKey());
                        if (mi >= 0) row.put(mi, ResourceLocation.parse(me.getValue().getAsString()));
                    }
                    // Rows with no resolved material are left out, so every wrapped colour holds
                    // at least one block.
                    if (!row.isEmpty()) wrapped.put(ci, row);
                }
            types.add(new Type(name, colors, materials, wrapped));
        }
        return new LoadedVariantFamily(types);
    }

    // ── sync wire format ────────────────────────────────────────────────────

    public static void write(FriendlyByteBuf buf, List<LoadedVariantFamily> families) {
        // Field order must mirror read() exactly: type count, then per type the name, the colours,
        // the materials and the wrapped rows. Each map is sent in iteration order.
        buf.writeVarInt(families.size());
        for (LoadedVariantFamily fam : families) {
            buf.writeVarInt(fam.types.size());
            for (Type type : fam.types) {
                buf.writeUtf(type.name);
                buf.writeVarInt(type.colors.size());
                for (Map.Entry<Integer, ResourceLocation> e : type.colors.entrySet()) {
                    buf.writeVarInt(e.getKey());
                    buf.writeResourceLocation(e.getValue());
                }
                buf.writeVarInt(type.materials.size());
                for (String m : type.materials) buf.writeUtf(m);
                buf.writeVarInt(type.wrapped.size());
                for (Map.Entry<Integer, Map<Integer, ResourceLocation>> ce : type.wrapped.entrySet()) {
                    buf.writeVarInt(ce.getKey());
                    buf.writeVarInt(ce.getValue().size());
                    for (Map.Entry<Integer, ResourceLocation> me : ce.getValue().entrySet()) {
                        buf.writeVarInt(me.getKey());
                        buf.writeResourceLocation(me.getValue());
                    }
                }
            }
        }
    }

    /**
     * Reverses write(), rebuilding LinkedHashMaps in the order sent. All counts come from the
     * buffer as sent.
     */
    public static List<LoadedVariantFamily> read(FriendlyByteBuf buf) {
        int fc = buf.readVarInt();
        List<LoadedVariantFamily> families = new ArrayList<>(fc);
        for (int f = 0; f < fc; f++) {
            int tc = buf.readVarInt();
            List<Type> types = new ArrayList<>(tc);
            for (int t = 0; t < tc; t++) {
                String name = buf.readUtf();
                int cc = buf.readVarInt();
                Map<Integer, ResourceLocation> colors = new LinkedHashMap<>();
                for (int i = 0; i < cc; i++) colors.put(buf.readVarInt(), buf.readResourceLocation());
                int mc = buf.readVarInt();
                List<String> materials = new ArrayList<>(mc);
                for (int i = 0; i < mc; i++) materials.add(buf.readUtf());
                int wc = buf.readVarInt();
                Map<Integer, Map<Integer, ResourceLocation>> wrapped = new LinkedHashMap<>();
                for (int i = 0; i < wc; i++) {
                    int ci = buf.readVarInt();
                    int rc = buf.readVarInt();
                    Map<Integer, ResourceLocation> row = new LinkedHashMap<>();
                    for (int j = 0; j < rc; j++) row.put(buf.readVarInt(), buf.readResourceLocation());
                    // Rows are stored as received, empty ones included.
                    wrapped.put(ci, row);
                }
                types.add(new Type(name, colors, materials, wrapped));
            }
            families.add(new LoadedVariantFamily(types));
        }
        return families;
    }
}
