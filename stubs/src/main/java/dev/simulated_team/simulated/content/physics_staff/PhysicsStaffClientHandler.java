// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler, the locked bodies a client was told of and the user's drag.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PhysicsStaffClientHandler {
    public static final PhysicsStaffClientHandler INSTANCE = new PhysicsStaffClientHandler();

    private final Map<ResourceKey<Level>, List<UUID>> locks = new HashMap<>();
    private boolean dragging;

    public void setLocks(ResourceKey<Level> dimension, List<UUID> locks) {
        this.locks.put(dimension, List.copyOf(locks));
    }

    /** Whether the user is dragging a body with the staff. */
    public boolean isDragging() {
        return this.dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }
}
