// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem, the staff that drags and locks bodies.
package dev.simulated_team.simulated.content.physics_staff;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class PhysicsStaffItem extends Item {
    public PhysicsStaffItem(Properties properties) {
        super(properties);
    }

    /** Whether the player has a staff in either hand. */
    public static boolean isHolding(Player player) {
        return player.getMainHandItem().getItem() instanceof PhysicsStaffItem || player.getOffhandItem().getItem() instanceof PhysicsStaffItem;
    }
}
