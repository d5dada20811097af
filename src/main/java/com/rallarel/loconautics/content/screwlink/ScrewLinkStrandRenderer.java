/*
 * Draws screw-link strands on the client by passing the SCREW_LINK snapshots, together with the
 * link and knot partial models, to the shared StrandRenderer.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandRenderer;
import com.rallarel.loconautics.content.grab.GrabClientHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Draws every screw-link strand's links from the client strand snapshots. */
public final class ScrewLinkStrandRenderer {
    private ScrewLinkStrandRenderer() {
    }

    public static void renderAll(PoseStack ps, MultiBufferSource buffer, Vec3 camera, float partialTick) {
        // The camera position and partial tick come from the caller. GrabClientHandler supplies
        // the strand this client is grabbing, which is passed on unchanged.
        StrandRenderer.renderAll(ps, buffer, camera, partialTick,
                StrandKind.SCREW_LINK.clientStrands(),
                LoconauticsPartialModels.SCREW_LINK_LINK, LoconauticsPartialModels.SCREW_LINK_KNOT,
                0.0, GrabClientHandler.grabbedStrand());
    }
}
