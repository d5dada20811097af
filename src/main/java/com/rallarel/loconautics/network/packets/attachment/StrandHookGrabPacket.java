/*
 * Carries a player's grab state for the hook on a screw link rope: either an update with range,
 * rotation flag and orientation, or a stop. The codec writes the UUID, stop flag, range and
 * rotating flag, then the quaternion as four doubles. The server handler runs on the main thread,
 * rejects non-finite range or orientation, and finds the hook through ScrewLinkRopeManager and the
 * rope. It then calls stopGrab or updateGrab keyed by the sender's UUID, so each player's grab is
 * tracked separately.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.screwlink.ScrewLinkHook;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRope;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.network.PacketTargets;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Client to server grab updates for a screw link rope hook.
 * <p>
 * Range, rotation flag and orientation travel in one payload; a stop payload releases the grab.
 */
public record StrandHookGrabPacket(UUID strandUUID, boolean stop, float range, boolean rotating,
                                   Quaterniond orientation) implements CustomPacketPayload {

    public static final Type<StrandHookGrabPacket> TYPE = new Type<>(LoconauticsConstants.id("strand_hook_grab"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StrandHookGrabPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.strandUUID());
                buf.writeBoolean(p.stop());
                buf.writeFloat(p.range());
                buf.writeBoolean(p.rotating());
                // The quaternion goes out as x, y, z, w, which is the parameter order of the
                // Quaterniond constructor used by the decoder.
                buf.writeDouble(p.orientation().x)
                    .writeDouble(p.orientation().y)
                    .writeDouble(p.orientation().z)
                    .writeDouble(p.orientation().w);
            },
            buf -> new StrandHookGrabPacket(buf.readUUID(), buf.readBoolean(), buf.readFloat(), buf.readBoolean(),
                new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()))
        );

    /**
     * The codec always writes every field, so a stop still carries a range of 0 and an identity
     * quaternion. Both are finite, so they pass the handler's checks.
     */
    public static StrandHookGrabPacket stopping(UUID strandUUID) {
        return new StrandHookGrabPacket(strandUUID, true, 0F, false, new Quaterniond());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StrandHookGrabPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Any NaN or infinite quaternion component makes lengthSquared NaN or infinite, and
            // the float cast keeps that. Checking this one number therefore screens all four
            // components. The check runs for stop packets too.
            if (!PacketTargets.finite(packet.range())
                || !PacketTargets.finite((float) packet.orientation().lengthSquared())) {
                return;
            }
            ScrewLinkHook hook = hook(level, packet.strandUUID());
            if (hook == null) return;

            // When stop is set, the range, rotation flag and orientation are ignored.
            if (packet.stop()) {
                hook.stopGrab(player.getUUID());
            } else {
                hook.updateGrab(player.getUUID(), packet.range(), packet.rotating(), packet.orientation());
            }
        });
    }

    /**
     * Returns null when the level has no rope manager or no rope with this id. Otherwise it
     * returns whatever getHook gives, and handle null-checks that.
     */
    private static @Nullable ScrewLinkHook hook(ServerLevel level, UUID strandId) {
        ScrewLinkRopeManager ropes = ScrewLinkRopeManager.get(level);
        if (ropes == null) return null;
        ScrewLinkRope rope = ropes.get(strandId);
        return rope == null ? null : rope.getHook();
    }
}
