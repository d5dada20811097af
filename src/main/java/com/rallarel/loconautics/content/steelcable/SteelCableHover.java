package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.ClientStrands;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandRenderer;
import com.rallarel.loconautics.network.packets.attachment.SteelCableBreakPacket;
import com.simibubi.create.foundation.utility.RaycastHelper;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client-only hover for the wrench + shift teardown: raycasts the look ray against every rendered
 * strand and sets {@link #hovered} to the nearest one that is closer than the block the crosshair
 * targets. Using the wrench then asks the server to break that strand.
 */
@OnlyIn(Dist.CLIENT)
public final class SteelCableHover {
    private SteelCableHover() {
    }

    /** Half-thickness of the hover hitbox around each strand segment. */
    private static final double HALF_THICKNESS = 0.25;

    @Nullable
    public static UUID hovered;

    /** The winch hose under the cursor, or null. */
    @Nullable
    public static UUID hoveredWinchHose;

    private static final org.joml.Vector3d UP = new org.joml.Vector3d(0, 1, 0);

    /** Called every client tick. Clears the hover unless holding the wrench while sneaking. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !player.isShiftKeyDown() || !SteelCableWrench.isWrench(player.getMainHandItem())) {
            hovered = null;
            hoveredWinchHose = null;
            return;
        }

        // One block of slack past the player's block interaction range.
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + 1.0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = RaycastHelper.getTraceTarget(player, reach, eye);

        // Strands only count when closer than the block the crosshair currently hits.
        HitResult blockHit = mc.hitResult;
        // With no block hit, every strand within reach qualifies. The hit is projected to world
        // space because eye is in world space.
        double blockDistSq = blockHit == null ? Double.MAX_VALUE
                : Sable.HELPER.projectOutOfSubLevel(mc.level, blockHit.getLocation()).distanceToSqr(eye);

        org.joml.Vector3dc worldEye = new org.joml.Vector3d(eye.x, eye.y, eye.z);
        org.joml.Vector3dc worldLook = new org.joml.Vector3d(look.x, look.y, look.z);

        // First pass covers cables and hose links, limited by the targeted block's distance.
        Pick near = raycast(worldEye, worldLook, blockDistSq, lines(entries()));
        // Winch hoses are bounded by the nearest cable. On an exact tie the hose wins, because
        // only strictly farther hits are skipped.
        Pick nearWinchHose = raycast(worldEye, worldLook, near.distSqr(),
                lines(StrandKind.WINCH_HOSE.clientStrands().entries()));
        // At most one of the two hover fields is set. A hovered winch hose clears the cable hover.
        hovered = nearWinchHose.id() == null ? near.id() : null;
        hoveredWinchHose = nearWinchHose.id();
    }

    private static Map<UUID, List<org.joml.Vector3d>> lines(Iterable<Map.Entry<UUID, ClientStrands.Strand>> entries) {
        Map<UUID, List<org.joml.Vector3d>> out = new HashMap<>();
        for (Map.Entry<UUID, ClientStrands.Strand> entry : entries) {
            List<org.joml.Vector3d> line = new ArrayList<>();
            // Adds the points' own vectors. raycast only reads them, writing its results into its
            // own scratch vectors.
            for (ClientStrands.Point p : entry.getValue().points()) line.add(p.position);
            out.put(entry.getKey(), line);
        }
        return out;
    }

    private record Pick(@Nullable UUID id, double distSqr) {
    }

    /** Nearest strand not farther than {@code bestSqr}, or null id if none. */
    private static Pick raycast(org.joml.Vector3dc eye, org.joml.Vector3dc look, double bestSqr,
                                Map<UUID, List<org.joml.Vector3d>> lines) {
        org.joml.Vector3d rotIn = new org.joml.Vector3d();
        org.joml.Vector3d rotEye = new org.joml.Vector3d();
        org.joml.Vector3d rotEnd = new org.joml.Vector3d();
        @Nullable UUID nearest = null;

        for (Map.Entry<UUID, List<org.joml.Vector3d>> e : lines.entrySet()) {
            List<org.joml.Vector3d> line = e.getValue();
            // A strand with fewer than two points contributes no segments.
            for (int i = 0; i < line.size() - 1; i++) {
                org.joml.Vector3d startPos = line.get(i);
                org.joml.Vector3d endPos = line.get(i + 1);
                double len = startPos.distance(endPos);
                // A zero-length segment has no direction to normalize.
                if (len < 1.0e-6) continue;
                endPos.sub(startPos, rotIn).normalize();

                // Test the ray in the segment's local frame against an upright box.
                AABB aabb = new AABB(-HALF_THICKNESS, 0, -HALF_THICKNESS,
                        HALF_THICKNESS, len, HALF_THICKNESS);
                Quaternionf rot = StrandRenderer.rotationTo(UP, rotIn);
                // In this frame the segment runs from the origin along +Y for len blocks, matching
                // the box above.
                rot.transformInverse(rotEye.set(eye).sub(startPos));
                rot.transformInverse(rotEnd.set(look).sub(startPos));

                Optional<Vec3> hit = aabb.clip(new Vec3(rotEye.x, rotEye.y, rotEye.z), new Vec3(rotEnd.x, rotEnd.y, rotEnd.z));
                if (hit.isEmpty()) continue;
                // Rotation and translation keep lengths, so this local distance equals the world
                // distance to the hit.
                double d = hit.get().distanceToSqr(rotEye.x, rotEye.y, rotEye.z);
                if (d > bestSqr) continue;
                bestSqr = d;
                nearest = e.getKey();
            }
        }
        // With no hit, the caller's bound comes back unchanged, so the second pass still respects
        // the block distance.
        return new Pick(nearest, bestSqr);
    }

    /** Wrench use while sneaking over a strand: request its removal and consume the click. True if consumed. */
    public static boolean onUse() {
        Minecraft mc = Minecraft.getInstance();
        // Re-checked because hovered dates from the last tick. A hovered winch hose alone does not
        // trigger a break here.
        if (hovered == null || mc.player == null || !mc.player.isShiftKeyDown() || !SteelCableWrench.isWrench(mc.player.getMainHandItem())) {
            return false;
        }
        CatnipServices.NETWORK.sendToServer(new SteelCableBreakPacket(hovered));
        mc.player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Steel cable and hose link strands. */
    private static Iterable<Map.Entry<UUID, ClientStrands.Strand>> entries() {
        // Copied into a new list, so appending hose links leaves the cable collection untouched.
        List<Map.Entry<UUID, ClientStrands.Strand>> all = new ArrayList<>(StrandKind.STEEL_CABLE.clientStrands().entries());
        all.addAll(StrandKind.HOSE_LINK.clientStrands().entries());
        return all;
    }
}
