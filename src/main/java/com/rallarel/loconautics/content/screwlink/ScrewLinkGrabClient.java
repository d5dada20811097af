/*
 * Client-side picking of screw-link hooks, where a hook is the last point of a strand. pickHook
 * casts the player's reach ray against a small cube around each hook and returns the strand whose
 * hook is nearest the eye, but no farther than what the crosshair already hits. hookPosition gives
 * a hook's interpolated position for rendering, and stillLoaded checks that a strand is still
 * known on the client.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.ClientStrands;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.simibubi.create.foundation.utility.RaycastHelper;

import dev.ryanhcode.sable.Sable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ScrewLinkGrabClient {

    /**
     * A cube 0.5 blocks wide around the hook end.
     */
    private static final double HOOK_HALF_EXTENT = 0.25;

    private ScrewLinkGrabClient() {
    }

    @Nullable
    public static UUID pickHook() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null)
            return null;
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        Vec3 eye = player.getEyePosition();
        Vec3 target = RaycastHelper.getTraceTarget(player, reach, eye);
        HitResult hit = mc.hitResult;
        // A hook is only a grab candidate if it's no farther than the crosshair hit point
        // (projected out of its sub-level) — compared on squared distances.
        double bestSqr = hit == null ? reach * reach
                : Sable.HELPER.projectOutOfSubLevel(mc.level, hit.getLocation()).distanceToSqr(eye);
        UUID best = null;
        for (Map.Entry<UUID, ClientStrands.Strand> e : StrandKind.SCREW_LINK.clientStrands().entries()) {
            List<ClientStrands.Point> pts = e.getValue().points();
            // A strand needs at least two points to have a separate hook end.
            if (pts.size() < 2)
                continue;
            Vector3d end = pts.get(pts.size() - 1).position;
            AABB box = new AABB(end.x - HOOK_HALF_EXTENT, end.y - HOOK_HALF_EXTENT, end.z - HOOK_HALF_EXTENT,
                    end.x + HOOK_HALF_EXTENT, end.y + HOOK_HALF_EXTENT, end.z + HOOK_HALF_EXTENT);
            Optional<Vec3> clip = box.clip(eye, target);
            if (clip.isEmpty())
                continue;
            double distSqr = clip.get().distanceToSqr(eye);
            // For example, a crosshair hit 3 blocks away sets the limit to 9, and a hook clipped
            // at 2.5 blocks (6.25) wins and becomes the new limit. On equal distances, the hook
            // checked later wins.
            if (distSqr > bestSqr)
                continue;
            bestSqr = distSqr;
            best = e.getKey();
        }
        return best;
    }

    @Nullable
    public static Vec3 hookPosition(UUID strandId, float partialTick) {
        ClientStrands.Strand strand = StrandKind.SCREW_LINK.clientStrands().get(strandId);
        if (strand == null || strand.size() == 0)
            return null;
        // Interpolates the hook end between ticks by partialTick.
        Vector3d end = strand.points().get(strand.size() - 1).renderPos(partialTick, new Vector3d());
        return new Vec3(end.x, end.y, end.z);
    }

    public static boolean stillLoaded(UUID strandId) {
        return StrandKind.SCREW_LINK.clientStrands().get(strandId) != null;
    }
}
