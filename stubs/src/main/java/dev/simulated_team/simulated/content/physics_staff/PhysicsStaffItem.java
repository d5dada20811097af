// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem, the staff that drags and locks bodies.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Used on the client: on a body's block it grabs the body (sneaking: locks or frees it); used again while dragging it
 * lets go. Each goes to the server as a {@link PhysicsStaffActionPacket}.
 */
public class PhysicsStaffItem extends Item {
    public PhysicsStaffItem(Properties properties) {
        super(properties);
    }

    /** Whether the player has a staff in either hand. */
    public static boolean isHolding(Player player) {
        return player.getMainHandItem().getItem() instanceof PhysicsStaffItem || player.getOffhandItem().getItem() instanceof PhysicsStaffItem;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        PhysicsStaffClientHandler client = PhysicsStaffClientHandler.INSTANCE;
        SubLevel body = Sable.HELPER.getContaining(context.getLevel(), context.getClickedPos());
        if (client.isDragging()) {
            client.setDragging(false);
            PacketDistributor.sendToServer(new PhysicsStaffActionPacket(PhysicsStaffAction.STOP_DRAG, null));
        } else if (body == null) {
            return InteractionResult.PASS;
        } else if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            PacketDistributor.sendToServer(new PhysicsStaffActionPacket(PhysicsStaffAction.TOGGLE_LOCK, body.getUniqueId()));
        } else {
            client.setDragging(true);
            PacketDistributor.sendToServer(new PhysicsStaffActionPacket(PhysicsStaffAction.START_DRAG, body.getUniqueId()));
        }
        return InteractionResult.SUCCESS;
    }
}
