// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager, a level's rope strands.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class ServerLevelRopeManager {
    private static final Map<ServerLevel, ServerLevelRopeManager> MANAGERS = new WeakHashMap<>();

    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();

    public static synchronized ServerLevelRopeManager getOrCreate(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public Collection<ServerRopeStrand> getAllStrands() {
        return Collections.unmodifiableCollection(this.strands.values());
    }

    public void addStrand(ServerRopeStrand strand) {
        this.strands.put(strand.getUUID(), strand);
    }

    @Nullable
    public ServerRopeStrand removeStrand(UUID id) {
        return this.strands.remove(id);
    }
}
