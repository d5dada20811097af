/*
 * Checks and performs the attachment of a hose between a winch in the player's level and a far
 * block that may lie in a sub-level. The optional sub-level id is written behind a presence
 * boolean. The handler checks, in order: the held hose, reach to the winch, a free winch, the far
 * end's kind and capacity, the far end's world point, and the span against the default hose type's
 * maximum length. Any failure goes through reject. On success it builds a HoseStrand, registers it
 * with the manager, notifies the ends, plays sounds and consumes the hose.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.content.hose.HoseItem;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.HoseType;
import com.rallarel.loconautics.content.hose.link.HoseLinks;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Client to server, attach a hose held in the player's hand between a winch and a far end.
 *
 * <p>The far end is either a hose nozzle or a steel cable holder that accepts fluid links. It is addressed
 * by an optional sub-level id and a block-local position inside that sub-level.</p>
 *
 * <p>The server re-checks every precondition: a hose in hand, reach to the winch, a free winch, a free far
 * end and a span within the hose's maximum length. On success a strand is created in the hose strand
 * manager and, outside creative, one hose is consumed.</p>
 */
public record HoseAttachPacket(BlockPos winchPos, @Nullable UUID farSubLevelId, BlockPos farLocalPos)
        implements CustomPacketPayload {

    public static final Type<HoseAttachPacket> TYPE = new Type<>(LoconauticsConstants.id("hose_attach"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoseAttachPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeBlockPos(pkt.winchPos());
            // The flag tells the decoder whether a UUID follows. Reads must follow the same order:
            // winch position, flag, optional id, far position.
            buf.writeBoolean(pkt.farSubLevelId() != null);
            if (pkt.farSubLevelId() != null) buf.writeUUID(pkt.farSubLevelId());
            buf.writeBlockPos(pkt.farLocalPos());
        },
        buf -> {
            BlockPos winch = buf.readBlockPos();
            UUID sub = buf.readBoolean() ? buf.readUUID() : null;
            return new HoseAttachPacket(winch, sub, buf.readBlockPos());
        }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HoseAttachPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;

            // heldHose checks the main hand first, so when both hands hold hoses the main-hand
            // stack is the one consumed at the end.
            ItemStack hoseStack = heldHose(player);
            if (hoseStack == null) {
                reject(player, "no_hose", "no hose in hand");
                return;
            }

            // Squared reach from the eye to the winch centre, taking sub-levels into account.
            double reach = Sable.HELPER.distanceSquaredWithSubLevels(level, player.getEyePosition(), Vec3.atCenterOf(pkt.winchPos()));
            // 64 is a squared distance, so the limit is 8 blocks. A winch centre 9 blocks away
            // gives 81 and is refused, while one exactly 8 away gives 64 and passes.
            if (reach > 64.0D) {
                reject(player, "too_far", "winch " + pkt.winchPos() + " is out of reach");
                return;
            }

            // A missing block entity, a non-winch block entity and a winch that cannot take
            // another strand all produce the same winch_busy message.
            if (!(level.getBlockEntity(pkt.winchPos()) instanceof HoseWinchBlockEntity winch) || !winch.canAttachStrand()) {
                reject(player, "winch_busy", "winch " + pkt.winchPos() + " is missing or already has a hose");
                return;
            }

            // The far end may sit in a sub-level or in the level itself.
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            BlockEntity far = StrandEndpoints.blockEntity(level, container, pkt.farSubLevelId(), pkt.farLocalPos());
            // The long detail string only feeds the log; the player sees just the translated
            // far_busy text.
            if (!canTakeWinchHose(far, pkt.farSubLevelId())) {
                reject(player, "far_busy", "far end " + pkt.farLocalPos() + " sub " + pkt.farSubLevelId()
                    + " is " + (far == null ? "missing" : far.getClass().getSimpleName() + " and not free")
                    + (far == null ? "" : ", cableStrands=" + HoseLinks.fluidStrands(far, SteelCableStrandManager.get(level)).size()
                        + ", atLimit=" + HoseLinks.atLinkLimit(far)));
                return;
            }

            // The world point is computed apart from the block entity lookup and can still be
            // null. It is checked here before the span and the strand position use it.
            Vector3d far_point = StrandEndpoints.worldPoint(level, container, pkt.farSubLevelId(), pkt.farLocalPos());
            if (far_point == null) {
                reject(player, "far_busy", "far end has no world point");
                return;
            }

            // The winch-to-far-point distance computed here becomes the strand's starting length
            // below.
            double span = winch.spanTo(new Vec3(far_point.x, far_point.y, far_point.z));
            // The limit comes from HoseType.DEFAULT, not from the held item, which matches the
            // type the new strand is built with.
            if (span > HoseType.DEFAULT.maxLength()) {
                reject(player, "too_long", "span " + span + " is longer than " + HoseType.DEFAULT.maxLength());
                return;
            }

            // A fresh random UUID identifies the strand. The far-end fields are filled in before
            // create, so the manager receives a fully populated strand.
            HoseStrand strand = new HoseStrand(UUID.randomUUID(), pkt.winchPos(), HoseType.DEFAULT);
            strand.nozzleSubLevelId = pkt.farSubLevelId();
            strand.nozzleLocalPos = pkt.farLocalPos();
            // nozzlePos is the world block containing the far point, while nozzleLocalPos keeps
            // the sub-level-local address the client sent.
            strand.nozzlePos = BlockPos.containing(far_point.x, far_point.y, far_point.z);
            strand.currentLength = (float) span;
            strand.dimension = level.dimension();
            // The strand is registered with the manager before either end is told about it.
            HoseStrandManager.get(level).create(strand);

            winch.onStrandAttached(strand);
            // Only a nozzle far end gets this callback; a steel cable holder receives none from
            // this packet.
            if (far instanceof HoseNozzleBlockEntity farNozzle) farNozzle.onStrandAttached(strand);

            level.playSound(null, pkt.winchPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 1.0f);
            level.playSound(null, BlockPos.containing(far_point.x, far_point.y, far_point.z), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 1.0f);

            // The first-connection marker is cleared before the item is consumed, so it is also
            // removed from the stack about to shrink.
            clearFirstConnection(player);
            // Creative players keep the hose. Otherwise exactly one item is taken from the stack
            // heldHose returned.
            if (!player.isCreative()) hoseStack.shrink(1);
        });
    }

    /**
     * The hose in either hand.
     */
    private static ItemStack heldHose(ServerPlayer player) {
        // InteractionHand.values() lists the main hand before the off hand. A null return means
        // neither hand holds a HoseItem.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof HoseItem) return stack;
        }
        return null;
    }

    /**
     * Logs a refused attach and shows the player a translated failure message for the given reason.
     */
    private static void reject(ServerPlayer player, String reason, String detail) {
        LoconauticsConstants.TRACE.warn("[hoseattach] refused, {}", detail);
        // The reason is appended to a fixed translation key prefix, so every reason passed here
        // needs its own translation entry. The true flag shows the message in the action bar.
        player.displayClientMessage(Component.translatable("message.loconautics.hose.failed." + reason), true);
    }

    /**
     * Whether a far end can take a hose spooled out of a winch, whichever flavour of block it is.
     */
    private static boolean canTakeWinchHose(@Nullable BlockEntity far, @Nullable UUID farSub) {
        // A nozzle qualifies only when a sub-level id was sent, so a nozzle addressed in the level
        // itself is refused.
        if (far instanceof HoseNozzleBlockEntity nozzle) return farSub != null && nozzle.canAttachStrand();
        if (far instanceof SteelCableHolder holder) {
            // A holder must both accept fluid links and be below its link limit.
            return holder.acceptsFluidLinks() && !HoseLinks.atLinkLimit(far);
        }
        return false;
    }

    /**
     * Removes the pending first connection from every hose the player holds.
     */
    private static void clearFirstConnection(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // Removes the component returned by SteelCableItem.firstConnection() from each hose in
            // hand, whether or not it was set.
            if (stack.getItem() instanceof HoseItem) stack.remove(SteelCableItem.firstConnection());
        }
    }

    /**
     * Explicit accessor that puts the Nullable annotation on the record component's getter. Null
     * means the far end is addressed in the level rather than in a sub-level.
     */
    @Nullable
    public UUID farSubLevelId() {
        return farSubLevelId;
    }
}
