/*
 * Keeps the fluid colours that datapacks supply, keyed by each fluid's source form so that a
 * source fluid and its flowing form share one entry. The loader replaces the whole table on every
 * reload through setDatapack, and lookups go through get.
 */
package com.rallarel.loconautics.content.hose.spray;

import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * 数据包覆盖的流体色 (hose_spray 数据文件的 `colors` 字段). 键经 sourceOf 归约到源头.
 */
public final class HoseSprayColors {
    /**
     * Keys are always the result of sourceOf, so a direct lookup with a flowing fluid would miss.
     */
    private static final Map<Fluid, int[]> OVERRIDES = new HashMap<>();

    private HoseSprayColors() {}

    /**
     * Clears the table before refilling it, so colours dropped from the data are gone after a
     * reload. Ids that name no registered fluid are skipped without a log.
     */
    public static void setDatapack(Map<ResourceLocation, int[]> byFluidId) {
        OVERRIDES.clear();
        for (Map.Entry<ResourceLocation, int[]> e : byFluidId.entrySet()) {
            BuiltInRegistries.FLUID.getOptional(e.getKey())
                    .ifPresent(f -> OVERRIDES.put(HoseSprayInteractions.sourceOf(f), e.getValue()));
        }
    }

    /** 流体的数据包覆盖色 (4 个 ARGB 采样), 未覆盖返回 {@code null}. */
    @Nullable
    public static int[] get(Fluid fluid) {
        // The lookup key is reduced the same way as the stored keys, so asking with either form of
        // a fluid finds its colour.
        return OVERRIDES.get(HoseSprayInteractions.sourceOf(fluid));
    }
}
