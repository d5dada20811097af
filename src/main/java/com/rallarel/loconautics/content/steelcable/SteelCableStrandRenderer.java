package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandRenderer;
import com.rallarel.loconautics.content.hose.flow.ClientHoseFlow;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Renders all client-side strands. The rope math lives in
 * {@link StrandRenderer}; the hover outline in {@link SteelCableHover}.
 *
 * Hose strands (HOSE_LINK) render right alongside steel-cable ones, using the
 * hose's own model and knot end-caps, with nozzle ends getting their own knot.
 */
public final class SteelCableStrandRenderer {

    private SteelCableStrandRenderer() {}

    /**
     * Two passes draw steel cables first, then hoses, both outlining the same hovered strand. Only
     * the hose pass adds the nozzle-end test, the nozzle knot and ClientHoseFlow::swell.
     */
    public static void renderAll(PoseStack ps, MultiBufferSource src, Vec3 cam, float pt) {
        StrandRenderer.renderAll(ps, src, cam, pt, StrandKind.STEEL_CABLE.clientStrands(),
                LoconauticsPartialModels.STEEL_CABLE_ROPE,
                LoconauticsPartialModels.STEEL_CABLE_KNOT, 0d, SteelCableHover.hovered);
        StrandRenderer.renderAll(ps, src, cam, pt, StrandKind.HOSE_LINK.clientStrands(),
                LoconauticsPartialModels.HOSE_STRAND,
                LoconauticsPartialModels.HOSE_STRAND_KNOT,
                0d, SteelCableHover.hovered,
                be -> be instanceof HoseNozzleBlockEntity,
                LoconauticsPartialModels.HOSE_NOZZLE_KNOT, ClientHoseFlow::swell);
    }
}
