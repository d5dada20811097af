/*
 * Keeps a small client-side state machine shared by ticks, key presses and server replies. Each
 * tick looks for the hand holding a stored train and the track block under the crosshair. A new
 * spot resets the state and sends one preview request, and acceptPreview keeps a reply only if it
 * is for the spot still being asked about. The use key repeats the same lookup and only checks the
 * stored answer, so it can place before any reply has arrived. Placing, or losing the target,
 * clears everything, so the next tick asks again.
 */
package com.rallarel.loconautics.content.relocator;

import com.rallarel.loconautics.network.packets.train.PlaceStoredTrainPacket;
import com.rallarel.loconautics.network.packets.train.RelocatePreviewPacket;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.simibubi.create.content.trains.track.ITrackBlock;

import java.util.UUID;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the creative train relocator. While a relocator carrying a stored train is held
 * and the crosshair rests on track, the server is asked whether the train would land on another
 * train there (one request per new spot); a use click then places the train, unless the last
 * answer for that spot said it is blocked.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "loconautics", value = Dist.CLIENT)
public final class SableTrainRelocator {

    /** Stored relocations name no live body; the server ignores the id for them. */
    private static final UUID NO_BODY = new UUID(0L, 0L);

    /** The spot last asked about, and the server's answer for it once it came. */
    @Nullable
    private static RailPick asked;
    @Nullable
    private static RailPick answered;
    /**
     * blocked means something only together with answered; both are reset whenever asked changes.
     */
    private static boolean blocked;

    private SableTrainRelocator() {
    }

    /** Whether a held train is being aimed at track right now. */
    public static boolean isRelocating() {
        // True from the first tick that finds a target until the target is lost or a train is
        // placed.
        return asked != null;
    }

    /** The server's answer to a preview request; stale answers for other spots are ignored. */
    public static void acceptPreview(RailPick pick, boolean isBlocked) {
        // This also drops replies that arrive after clear() has set asked to null.
        if (asked == null || !asked.sameSpot(pick)) return;
        answered = pick;
        blocked = isBlocked;
        LocalPlayer player = Minecraft.getInstance().player;
        // Only a blocked answer is announced; a free spot stays silent. The true argument puts the
        // message on the action bar.
        if (player != null && isBlocked)
            player.displayClientMessage(Component.literal("Another train is on the track there"), true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // No player or no level means no hand, which falls through to clear() below.
        InteractionHand hand = player == null || mc.level == null ? null : storedHand(player);
        RailPick pick = hand == null ? null : railPick(mc);
        if (pick == null) {
            clear();
            return;
        }
        // Same spot as the last request: nothing is sent, and the answer, or the lack of one, is
        // kept.
        if (asked != null && asked.sameSpot(pick)) return;
        asked = pick;
        // The old answer belonged to the old spot, so it is dropped before the new request goes
        // out.
        answered = null;
        blocked = false;
        // The second flag tells the server whether the relocator is in the off hand; the look
        // angle travels with the spot.
        CatnipServices.NETWORK.sendToServer(new RelocatePreviewPacket(true, hand == InteractionHand.OFF_HAND, NO_BODY,
                pick, player.getLookAngle()));
    }

    @SubscribeEvent
    public static void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use key is handled; other interaction keys pass through.
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        InteractionHand hand = player == null || mc.level == null ? null : storedHand(player);
        RailPick pick = hand == null ? null : railPick(mc);
        if (pick == null) return;
        // Cancelled before the blocked check, so the normal use action never runs while a stored
        // train is aimed at track, even when the click is refused.
        event.setCanceled(true);
        // Refused on the client only once the server has said so for this very spot.
        if (blocked && pick.sameSpot(answered)) {
            player.displayClientMessage(Component.literal("Another train is on the track there"), true);
            // A refused click does not swing the arm.
            event.setSwingHand(false);
            return;
        }
        // Sent without waiting for a reply, so a spot with no answer yet is placed as if free.
        CatnipServices.NETWORK.sendToServer(new PlaceStoredTrainPacket(pick, player.getLookAngle(),
                hand == InteractionHand.OFF_HAND));
        // Cleared so the next tick treats the spot as new and asks again.
        clear();
    }

    private static void clear() {
        asked = null;
        answered = null;
        blocked = false;
    }

    /** The hand holding a relocator that carries a stored train, main hand first; null otherwise. */
    @Nullable
    private static InteractionHand storedHand(LocalPlayer player) {
        // InteractionHand.values() lists MAIN_HAND before OFF_HAND, which gives the main hand
        // priority.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof CreativeTrainRelocatorItem)) continue;
            // A relocator with no data, or with no stored train, is skipped, so the other hand can
            // still match.
            CompoundTag data = RelocatorItemData.read(stack);
            if (data != null && RelocatorItemData.isStored(data)) return hand;
        }
        return null;
    }

    /** The straight track block under the crosshair, or null. */
    @Nullable
    private static RailPick railPick(Minecraft mc) {
        // Only a block hit counts; a miss or an entity hit gives null.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        if (!(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof ITrackBlock)) return null;
        // Any block implementing ITrackBlock passes the check above. immutable() fixes the
        // position, since sameSpot compares against it on later ticks.
        return new RailPick(hit.getBlockPos().immutable(), false, null);
    }
}
