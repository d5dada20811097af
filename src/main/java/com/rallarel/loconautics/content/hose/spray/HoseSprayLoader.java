/*
 * Reads every JSON file under the hose_spray data directory on each resource reload and turns each
 * binding into a prepared fluid-to-interaction entry plus optional colour overrides. It then
 * rebuilds the global interaction table: the built-in interactions come first, then each prepared
 * binding is registered inside the rebuild callback. Last, it hands the colours to
 * HoseSprayColors. Both results are rebuilt from scratch on every reload.
 */
package com.rallarel.loconautics.content.hose.spray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntityRule;
import com.rallarel.loconautics.content.hose.spray.interaction.CompositeSprayInteraction;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteraction;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;
import com.rallarel.loconautics.content.hose.spray.interaction.VanillaHoseSprayInteractions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;

/**
 * 数据包可热载的软管喷射绑定表 (hose_spray/*.json).<p>
 * 每个文件: {@code fluid|fluidTag} 绑流体, {@code effect} 套内置影响, {@code entities} 写内置实体作用
 * ({@code rules} 规则 + {@code blacklist} 排除类型, 与 effect 同属一个绑定), {@code colors} 给流体色.
 * 一个文件可用 {@code bindings} 数组挂多条绑定, 改文件 /reload 即换表.
 */
public final class HoseSprayLoader extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    public static final String DIRECTORY = "hose_spray";

    /**
     * One parsed binding. Its id is a tag id when isTag is set and a fluid id otherwise, and it is
     * resolved only at registration time.
     */
    private record Prepared(boolean isTag, ResourceLocation id, HoseSprayInteraction interaction) {}

    /** 上次装载的流体色 (fluid id → 4 采样). */
    private static volatile Map<ResourceLocation, int[]> loadedColors = Map.of();

    public HoseSprayLoader() {
        super(GSON, DIRECTORY);
    }

    /** 上次装载的流体色覆盖 (fluid id → ARGB 4 采样). */
    public static Map<ResourceLocation, int[]> loadedColors() {
        return loadedColors;
    }

    /**
     * The prepared list and colour map are local, so a reload never mixes in entries from the
     * previous one.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Prepared> prepared = new ArrayList<>();
        Map<ResourceLocation, int[]> colors = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            // A file that throws is logged and skipped. Bindings from the same file that were
            // parsed before the failure stay in the prepared list.
            try {
                JsonObject root = GSON.fromJson(e.getValue(), JsonObject.class);
                if (root.has("bindings")) {
                    for (JsonElement b : root.getAsJsonArray("bindings"))
                        parse(b.getAsJsonObject(), prepared, colors);
                } else {
                    parse(root, prepared, colors);
                }
            } catch (Exception ex) {
                LoconauticsConstants.LOGGER.error("[HoseSpray] bad file {}", e.getKey(), ex);
            }
        }

        // Published as an immutable copy before the interactions are rebuilt.
        loadedColors = Map.copyOf(colors);

        // 内置交互作基线, 数据包绑定在 rebuild 回调里注册
        HoseSprayInteractions.setBuiltin(VanillaHoseSprayInteractions::register);
        // Fluid ids are looked up here, not during parsing. A binding for an unregistered fluid is
        // logged and dropped, while tag bindings are always registered.
        HoseSprayInteractions.rebuild(() -> {
            for (Prepared p : prepared) {
                if (p.isTag) {
                    HoseSprayInteractions.register(TagKey.create(Registries.FLUID, p.id), p.interaction);
                } else {
                    BuiltInRegistries.FLUID.getOptional(p.id).ifPresentOrElse(
                        f -> HoseSprayInteractions.register(f, p.interaction),
                        () -> LoconauticsConstants.LOGGER.error("[HoseSpray] unknown fluid {}, binding skipped", p.id));
                }
            }
        });
        HoseSprayColors.setDatapack(loadedColors);

        LoconauticsConstants.LOGGER.info("[HoseSpray] loaded {} bindings, {} color overrides",
                prepared.size(), loadedColors.size());
    }

    /**
     * If both fluidTag and fluid are present, fluidTag wins and fluid is ignored.
     */
    private static void parse(JsonObject o, List<Prepared> out, Map<ResourceLocation, int[]> colors) {
        boolean isTag = o.has("fluidTag");
        ResourceLocation id = ResourceLocation.parse(o.get(isTag ? "fluidTag" : "fluid").getAsString());
        HoseSprayInteraction base = o.has("effect") ? HoseSprayInteractions.effect(o.get("effect").getAsString()) : null;
        // An unknown effect id is only logged. The binding can still be kept if it has entity
        // rules or a blacklist, just with no base interaction.
        if (o.has("effect") && base == null) {
            LoconauticsConstants.LOGGER.error("[HoseSpray] unknown effect '{}' (have {})",
                o.get("effect").getAsString(), HoseSprayInteractions.effectIds());
        }
        List<HoseSprayEntityRule> rules = new ArrayList<>();
        List<Predicate<EntityType<?>>> blacklist = new ArrayList<>();
        if (o.has("entities")) {
            JsonObject ents = o.getAsJsonObject("entities");
            if (ents.has("rules")) {
                for (JsonElement r : ents.getAsJsonArray("rules")) {
                    rules.add(HoseSprayEntityRule.fromJson(r.getAsJsonObject()));
                }
            }
            if (ents.has("blacklist")) {
                blacklist = HoseSprayEntityRule.matchers(ents.getAsJsonArray("blacklist"));
            }
        }
        // 顶层的 mob_effect/damage/ignite 字段视作一条实体规则, 与 effect 同属一个绑定
        if (o.has("mob_effect") || o.has("damage") || o.has("ignite")) {
            // The whole object is parsed as one rule, so a top-level match array scopes it, and
            // only one of mob_effect, damage or ignite takes effect.
            rules.add(HoseSprayEntityRule.fromJson(o));
        }
        // A binding with nothing to do is not added, but its colours below are still recorded.
        if (base != null || !rules.isEmpty() || !blacklist.isEmpty()) {
            out.add(new Prepared(isTag, id, new CompositeSprayInteraction(base, rules, blacklist)));
        }

        // Colours are only kept for plain fluid ids, never for tags.
        if (!isTag && o.has("colors")) {
            colors.put(id, parseColors(o.getAsJsonArray("colors")));
        }
    }

    /**
     * Each entry may start with '#'. Only the low 24 bits are kept and alpha is forced opaque, so
     * "80FF0000" becomes 0xFFFF0000. A bad hex string throws, and apply logs it as a bad file.
     */
    private static int[] parseColors(JsonArray arr) {
        List<Integer> parsed = new ArrayList<>();
        for (JsonElement e : arr) {
            String s = e.getAsString().replace("#", "");
            parsed.add(0xFF000000 | (int) (Long.parseLong(s, 16) & 0xFFFFFFL));
        }
        int[] out = {-1, -1, -1, -1};
        if (!parsed.isEmpty()) {
            // The parsed colours are repeated to fill four samples: ["#112233","445566"] gives
            // 0xFF112233, 0xFF445566, 0xFF112233, 0xFF445566. An empty array leaves all four at
            // -1, which is opaque white.
            for (int i = 0; i < 4; i++) out[i] = parsed.get(i % parsed.size());
        }
        return out;
    }
}
