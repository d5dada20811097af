/*
 * Lists the mods whose blocks gauges can read, for display: metric groups are gathered under their
 * mod id, and each entry collects the block names of its groups.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

public final class GaugeCompat {

    public record Entry(String modId, String name, List<String> blocks) {
        public boolean installed() {
            return ModList.get().isLoaded(modId);
        }
    }

    private GaugeCompat() {}

    public static List<Entry> sorted() {
        Map<String, Entry> byMod = new LinkedHashMap<>();
        for (GaugeMetric.Group group : GaugeMetric.Group.values()) {
            byMod.computeIfAbsent(group.modId(), id -> new Entry(id, group.modName(), new ArrayList<>()))
                    .blocks().add(group.blockName());
        }
        List<Entry> list = new ArrayList<>(byMod.values());
        // Sorting on !installed puts loaded mods first, since false orders before true; the sort
        // is stable, so each half keeps the groups' declaration order.
        list.sort(Comparator.comparing(entry -> !entry.installed()));
        return list;
    }
}
