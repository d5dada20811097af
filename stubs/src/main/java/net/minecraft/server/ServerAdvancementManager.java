// Stand-in for Minecraft: net.minecraft.server.ServerAdvancementManager, the advancements read from data/<ns>/advancement/.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager() {
        super(new Gson(), "advancement");
    }

    /** Keeps each advancement with the names of its criteria. */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> out = new HashMap<>();
        files.forEach((id, json) -> {
            Set<String> criteria = new LinkedHashSet<>();
            if (json.isJsonObject() && json.getAsJsonObject().has("criteria"))
                criteria.addAll(json.getAsJsonObject().getAsJsonObject("criteria").keySet());
            out.put(id, new AdvancementHolder(id, Set.copyOf(criteria)));
        });
        advancements = Map.copyOf(out);
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
