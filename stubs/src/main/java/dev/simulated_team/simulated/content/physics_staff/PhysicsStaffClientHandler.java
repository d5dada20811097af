// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler, the locked bodies a client was told of.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PhysicsStaffClientHandler {
    private static final Map<ResourceKey<Level>, List<UUID>> LOCKS = new HashMap<>();

    public static void setLocks(ResourceKey<Level> dimension, List<UUID> locks) {
        LOCKS.put(dimension, List.copyOf(locks));
    }
}
