package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandDriver;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.SteelCableWrench;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.network.PacketTargets;

import dev.ryanhcode.sable.Sable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Cutting strands by right-clicking them. Shears cut hoses and fluid-carrying
 * steel cables and take durability damage; sneaking with a wrench cuts any strand
 * without wear.
 *
 * Both the item and the block interaction are checked: the look ray may hit a
 * strand up to the block interaction range, but never past the block the player
 * is looking at.
 */
@EventBusSubscriber(modid = "loconautics")
public final class StrandShearing {

    // Half-width of the hit box around each rope segment.
    private static final double RADIUS = 0.25;

    private StrandShearing() {
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Cancelling with SUCCESS after a cut keeps the held item's own use from running for this
        // click.
        if (event.getEntity() instanceof ServerPlayer player
                && cut(player, event.getHand())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // The block event is handled too, so clicking while looking at a block can still cut a
        // strand in front of it.
        if (event.getEntity() instanceof ServerPlayer player
                && cut(player, event.getHand())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * kind is the index into the families array in cut (0 steel cable, 1 hose); distanceSquared is
     * measured from the eye along the look ray.
     */
    private record Hit(int kind, UUID id, double distanceSquared) {
    }

    private static boolean cut(ServerPlayer player, InteractionHand hand) {
        // Sneak-right-clicking with a wrench cuts any strand without wearing the item.
        boolean wrench = player.isShiftKeyDown()
                && SteelCableWrench.isWrench(player.getItemInHand(hand));
        // Spectators, players who may not build, items on cooldown and items that can neither
        // shear nor act as a sneaking wrench never cut anything.
        if (player.isSpectator() || !player.mayBuild()
                || player.getCooldowns().isOnCooldown(player.getItemInHand(hand).getItem())
                || !(wrench || player.getItemInHand(hand).canPerformAction(ItemAbilities.SHEARS_CARVE))) return false;

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(reach));
        // Squared, because every hit distance below is compared squared.
        double limit = reach * reach;
        // a block in the way limits how far a strand may be cut
        HitResult occluder = player.pick(reach, 1.0F, false);
        if (occluder.getType() != HitResult.Type.MISS) {
            // The block hit is projected out of its sub-level so it is compared in the same space
            // as the eye.
            limit = Math.min(limit, Sable.HELPER.projectOutOfSubLevel(
                    level, occluder.getLocation()).distanceToSqr(eye));
        }
        Hit best = null;

        // Index 0: steel cables, which shears only cut when they carry fluid; index 1: hoses.
        RopeManager<?>[] families = {SteelCableRopeManager.get(level), HoseRopeManager.get(level)};
        for (int kind = 0; kind < families.length; kind++) {
            RopeManager<?> manager = families[kind];
            if (manager == null) continue;
            for (AttachedRopePhysicsObject rope : manager.all()) {
                // Only active ropes whose attachments are loaded can be cut.
                if (!rope.isActive() || !rope.areAttachmentsLoaded(level)
                        || (!wrench && kind == 0 && !carriesFluid(level, rope.getUUID()))) continue;
                double distance = hitDistanceSquared(eye, end, rope.getPoints());
                // Strictly less: a strand exactly at the limit is not cut. The limit shrinks to
                // each hit, so the nearest strand across both families wins, and on a tie the one
                // found first, steel cables before hoses.
                if (distance < limit) {
                    limit = distance;
                    best = new Hit(kind, rope.getUUID(), distance);
                }
            }
        }
        // If removal fails, no cooldown, wear or sound is applied.
        if (best == null || !remove(level, best, wrench ? player : null)) return false;

        // The 4-tick cooldown makes the check at the top fail if the other right-click event fires
        // for the same click, so one click cuts at most one strand.
        player.getCooldowns().addCooldown(player.getItemInHand(hand).getItem(), 4);
        if (!wrench && !player.isCreative()) {
            player.getItemInHand(hand).hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        }
        player.swing(hand, true);
        // The sound is placed at the hit point along the view ray, or at the eye when the distance
        // is 0.
        Vec3 at = eye.add(player.getViewVector(1.0F).scale(Math.sqrt(best.distanceSquared())));
        level.playSound(null, at.x, at.y, at.z,
                wrench ? SoundEvents.CHAIN_BREAK : SoundEvents.SHEEP_SHEAR,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    private static boolean carriesFluid(ServerLevel level, UUID id) {
        SteelCableStrandManager strands = SteelCableStrandManager.get(level);
        SteelCableStrand strand = strands == null ? null : strands.get(id);
        return strand != null && strand.type.carriesFluid();
    }

    /**
     * Squared distance from {@code from} along the ray to the nearest rope segment
     * it enters, 0 if {@code from} lies inside one, or infinity. Every segment is a
     * box of half-width {@link #RADIUS} around it.
     */
    private static double hitDistanceSquared(Vec3 from, Vec3 to, List<Vector3d> points) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < points.size(); i++) {
            Vector3d a = points.get(i - 1);
            Vector3d b = points.get(i);
            double length = a.distance(b);
            // Zero-length or non-finite segments have no direction to rotate to and are skipped.
            if (!Double.isFinite(length) || length < 1.0E-6) continue;

            // The segment's own frame: the segment becomes the local Y axis.
            Quaterniond rotation = new Quaterniond().rotationTo(new Vector3d(0, 1, 0),
                    b.sub(a, new Vector3d()).normalize());
            // The frame's origin is a, so the segment runs from (0,0,0) to (0,length,0).
            Vector3d localFrom = rotation.transformInverse(new Vector3d(from.x, from.y, from.z).sub(a));
            Vector3d localTo = rotation.transformInverse(new Vector3d(to.x, to.y, to.z).sub(a));
            Vec3 origin = new Vec3(localFrom.x, localFrom.y, localFrom.z);

            AABB bounds = new AABB(-RADIUS, 0, -RADIUS, RADIUS, length, RADIUS);
            // The eye inside a box is the nearest possible hit, so no other segment needs
            // checking.
            if (bounds.contains(origin)) return 0.0;
            Optional<Vec3> entered = bounds.clip(origin, new Vec3(localTo.x, localTo.y, localTo.z));
            // Rotation keeps lengths, so the local distance equals the world distance.
            if (entered.isPresent()) best = Math.min(best, origin.distanceToSqr(entered.get()));
        }
        return best;
    }

    /**
     * Returns whether the strand was removed. receiver is null for shears.
     */
    private static boolean remove(ServerLevel level, Hit target, @Nullable ServerPlayer receiver) {
        if (target.kind() == 0) {
            SteelCableStrandManager strands = SteelCableStrandManager.get(level);
            SteelCableRopeManager ropes = SteelCableRopeManager.get(level);
            SteelCableStrand strand = strands == null ? null : strands.get(target.id());
            if (strand == null || ropes == null) return false;
            // The wrench user, if any, is passed on as the receiver.
            SteelCableStrandDriver.breakStrand(level, strands, ropes, strand, receiver);
            return true;
        }
        if (target.kind() == 1) {
            HoseStrandManager strands = HoseStrandManager.get(level);
            HoseStrand strand = strands == null ? null : strands.get(target.id());
            if (strand == null) return false;
            // Hoses are removed through the winch they belong to.
            HoseWinchBlockEntity winch = PacketTargets.blockEntity(level, strand.winchPos, HoseWinchBlockEntity.class);
            // The winch must still hold this exact strand instance.
            if (winch == null || winch.getAttachedStrand() != strand) return false;
            winch.pullHose(receiver);
            // Counts as cut only if the pull actually removed the strand.
            return strands.get(target.id()) == null;
        }
        return false;
    }
}
