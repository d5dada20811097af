/*
 * Client-side two-click pairing for the hose item. The first use on a winch or a sub-level nozzle
 * records it as a pending origin in static fields. The next use on a matching block sends an
 * attach or link packet to the server and clears that state. onInteract handles the clicks and
 * cancels the event only when it acts, so other uses pass through to normal handling. tickPreview
 * reads the same pending state each tick to draw a preview, and both share classify, so the
 * preview marks exactly the targets a click would accept.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.client.StrandPreviewOutline;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.network.packets.attachment.HoseAttachPacket;
import com.rallarel.loconautics.network.packets.attachment.HoseLinkPacket;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Client: two-click hose attachment with the hose item.
 *
 * <ul>
 *   <li>winch → nozzle / link: sends a {@link HoseAttachPacket} (or, from a link, the same).</li>
 *   <li>nozzle → winch: sends a {@link HoseAttachPacket}.</li>
 *   <li>nozzle → link: sends a {@link HoseLinkPacket}.</li>
 *   <li>shift + use with a pending selection clears it.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class HoseInteractionHandler {
	/**
	 * At most one origin is pending at a time: either this winch position or the nozzle pair
	 * below. clearPending resets all three together.
	 */
	@Nullable
	private static BlockPos pendingWinchPos;
	@Nullable
	private static UUID pendingNozzleSub;
	@Nullable
	private static BlockPos pendingNozzleLocal;

	private HoseInteractionHandler() {}

	/** What kind of endpoint a clicked block is. */
	private enum Kind { WINCH, NOZZLE, LINK, NONE }

	/** Classifies the clicked block: winch, nozzle on a sub-level, fluid-link holder, or none. */
	private static Kind classify(Level level, BlockPos pos) {
		// Look the block entity up in the sub-level that contains the position, if any.
		var sub = Sable.HELPER.getContaining(level, pos);
		BlockEntity be = (sub != null ? sub.getLevel() : level).getBlockEntity(pos);
		if (be instanceof HoseWinchBlockEntity) return Kind.WINCH;
		// A nozzle counts only inside a sub-level, so a pending nozzle always has a sub-level id.
		// A nozzle in the plain world ends up as NONE, since the link test below also excludes
		// nozzles.
		if (be instanceof HoseNozzleBlockEntity && sub != null) {
			return Kind.NOZZLE;
		}

		// any holder that accepts fluid links, except a nozzle
		if (be instanceof SteelCableHolder holder && holder.acceptsFluidLinks()
				&& !(be instanceof HoseNozzleBlockEntity)) {
			return Kind.LINK;
		}

		return Kind.NONE;
	}

	public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isUseItem()) return;

		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) return;
		if (player.isSpectator()) return;

		if (!(player.getItemInHand(event.getHand()).getItem() instanceof HoseItem)) return;

		// Shift + use cancels a half-made pair.
		if (player.isShiftKeyDown() && hasPending()) {
			clearPending();
			player.displayClientMessage(Component.translatable("message.loconautics.hose.cleared"), true);
			event.setCanceled(true);
			return;
		}

		if (!(mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)) return;

		BlockPos hitPos = hit.getBlockPos();
		SubLevel sub = Sable.HELPER.getContaining(mc.level, hitPos);
		UUID hitSub = sub == null ? null : sub.getUniqueId();
		Kind kind = classify(mc.level, hitPos);

		// A first connection stored on the held stack completes on a winch.
		ItemStack held = player.getItemInHand(event.getHand());
		// While the stack carries a first connection, the hose pairing below is skipped entirely.
		// Only a winch completes it, using the stored position and the sub-level containing it,
		// and the component is then removed from the stack. Any other target leaves the event
		// alone.
		BlockPos cableFirst = held.get(SteelCableItem.firstConnection());
		if (cableFirst != null) {
			if (kind == Kind.WINCH) {
				var firstSub = Sable.HELPER.getContaining(mc.level, cableFirst);
				fire(player, hitPos, firstSub == null ? null : firstSub.getUniqueId(), cableFirst);
				held.remove(SteelCableItem.firstConnection());
				event.setCanceled(true);
			}
			return;
		}

		// --- second click ---
		if (pendingWinchPos != null) {
			if (kind == Kind.NOZZLE || kind == Kind.LINK) {
				fire(player, pendingWinchPos, hitSub, hitPos);
				event.setCanceled(true);
			}
			return;
		}
		// A pending nozzle completes on a winch through the attach packet, with the winch as the
		// first argument. On a link holder it completes through the link packet, which carries
		// only the two positions.
		if (pendingNozzleLocal != null) {
			if (kind == Kind.WINCH) {
				fire(player, hitPos, pendingNozzleSub, pendingNozzleLocal);
				event.setCanceled(true);
			} else if (kind == Kind.LINK) {
				PacketDistributor.sendToServer(new HoseLinkPacket(pendingNozzleLocal, hitPos));
				clearPending();
				player.displayClientMessage(Component.translatable("message.loconautics.hose.attached"), true);
				event.setCanceled(true);
			}
			return;
		}

		// --- first click — pick up the origin ---
		if (kind == Kind.NOZZLE) {
			pendingNozzleSub = hitSub;
			pendingNozzleLocal = hitPos;
			player.displayClientMessage(Component.translatable("message.loconautics.hose.nozzle_selected"), true);
			event.setCanceled(true);
		} else if (kind == Kind.WINCH) {
			pendingWinchPos = hitPos;
			player.displayClientMessage(Component.translatable("message.loconautics.hose.winch_selected"), true);
			event.setCanceled(true);
		}
		// Any other block: pass through.
	}

	/** Sends the attach packet for a winch and its far end, then clears the selection. */
	private static void fire(LocalPlayer player, BlockPos winchPos,
							 @Nullable UUID farSub, BlockPos farLocal) {
		PacketDistributor.sendToServer(new HoseAttachPacket(winchPos, farSub, farLocal));
		clearPending();
		player.displayClientMessage(Component.translatable("message.loconautics.hose.attached"), true);
	}

	/** A half-made pair is waiting on its second click. */
	private static boolean hasPending() {
		// Both nozzle fields must be set for a nozzle to count, matching the first-click branch,
		// which always stores them together.
		return pendingWinchPos != null || (pendingNozzleSub != null && pendingNozzleLocal != null);
	}

	private static void clearPending() {
		pendingWinchPos = null;
		pendingNozzleSub = null;
		pendingNozzleLocal = null;
	}

	/** Draws the {@link StrandPreviewOutline} from the pending origin to the aimed block while
	 *  a hose item is held; skips while a screen is open or nothing is pending. */
	public static void tickPreview() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		ClientLevel level = mc.level;
		if (player == null || level == null || mc.screen != null) return;
		if (!hasPending()) return;
		// Either hand counts here, while onInteract checks only the hand that triggered the event.
		boolean holding = player.getMainHandItem().getItem() instanceof HoseItem
				|| player.getOffhandItem().getItem() instanceof HoseItem;
		if (!holding) return;

		Vec3 firstPoint = resolveFirstPoint(level);
		if (firstPoint == null) return;
		if (!(mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)) return;

		// The outline marks whether the aimed block completes the pending origin.
		boolean complementary = targetComplementary(level, hit.getBlockPos());
		com.rallarel.loconautics.client.StrandPreviewOutline.draw(level, "Hose", firstPoint, hit.getLocation(),
				hit.getBlockPos(), HoseType.DEFAULT.maxLength(), complementary);
	}

	/** True when the block being aimed at completes the pending origin. */
	private static boolean targetComplementary(ClientLevel level, BlockPos hitPos) {
		Kind kind = classify(level, hitPos);
		// With a winch pending, a nozzle or link completes it. With a nozzle pending, a winch or
		// link does, mirroring the second-click branches.
		if (pendingWinchPos != null) return kind == Kind.NOZZLE || kind == Kind.LINK;
		return kind == Kind.WINCH || kind == Kind.LINK;
	}

	/** The pending origin in world space, or null. */
	@Nullable
	private static Vec3 resolveFirstPoint(ClientLevel level) {
		if (pendingWinchPos != null) {
			// The winch block's centre is projected out of any sub-level containing it, so the
			// preview starts at its world position.
			return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pendingWinchPos));
		}
		if (pendingNozzleSub != null && pendingNozzleLocal != null) {
			var sc = SubLevelContainer.getContainer(level);
			// The nozzle's local block centre, offset by 0.5 on each axis, is carried into the
			// world by the sub-level's render pose. If the client does not know that sub-level, no
			// preview is drawn.
			if (sc != null && sc.getSubLevel(pendingNozzleSub) instanceof ClientSubLevel csub) {
				Pose3dc pose = csub.renderPose();
				Vector3d w = pose.transformPosition(new Vector3d(
						pendingNozzleLocal.getX() + 0.5, pendingNozzleLocal.getY() + 0.5, pendingNozzleLocal.getZ() + 0.5),
						new Vector3d());
				return new Vec3(w.x, w.y, w.z);
			}
			return null;
		}
		return null;
	}
}
