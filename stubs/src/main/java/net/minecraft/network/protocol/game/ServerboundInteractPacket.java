// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundInteractPacket, a client using a hand on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** The entity by its id, the hand, the point hit on it (relative to its position; none for a plain use) and whether the player sneaks. */
public class ServerboundInteractPacket {
    private final int entityId;
    private final InteractionHand hand;
    private final @Nullable Vec3 location;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(int entityId, InteractionHand hand, @Nullable Vec3 location, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.hand = hand;
        this.location = location;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(entity.getId(), hand, null, usingSecondaryAction);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        return new ServerboundInteractPacket(entity.getId(), hand, location, usingSecondaryAction);
    }

    public @Nullable Entity getTarget(ServerLevel level) {
        // This stub looks the id up with getEntity, while Minecraft uses getEntityOrPart, so the
        // ids of parts of multipart entities also resolve there.
        return level.getEntity(entityId);
    }

    public InteractionHand getHand() { return hand; }
    public @Nullable Vec3 getLocation() { return location; }
    public boolean isUsingSecondaryAction() { return usingSecondaryAction; }
}
