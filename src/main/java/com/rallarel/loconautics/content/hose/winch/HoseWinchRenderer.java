package com.rallarel.loconautics.content.hose.winch;

import com.rallarel.loconautics.client.HoseDraw;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.RopeRendering;
import com.rallarel.loconautics.common.strand.ClientStrands;
import com.rallarel.loconautics.common.strand.StrandAnchors;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.content.hose.HoseItem;
import com.rallarel.loconautics.content.hose.HoseSwell;
import com.rallarel.loconautics.content.steelcable.SteelCableHover;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Renders the Hose Winch: the rotating shaft, the {@link LoconauticsPartialModels#HOSE_WINCH_COIL}
 * while a hose is attached, and the hose strand itself, drawn segment by segment through
 * {@link HoseDraw}.
 */
public class HoseWinchRenderer implements BlockEntityRenderer<HoseWinchBlockEntity> {

    public HoseWinchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HoseWinchBlockEntity be, float partialTicks, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        Level level = be.getLevel();
        // No level means the block entity is not placed yet, so there is nothing to draw.
        if (level == null) return;
        renderKinetics(be, ms, buffer, light, partialTicks);
        if (be.clientHasStrand()) renderStrand(be, level, ms, buffer, partialTicks);
    }

    private void renderKinetics(HoseWinchBlockEntity be, PoseStack ms, MultiBufferSource buffer,
                                int light, float partialTicks) {
        BlockState state = be.getBlockState();
        // Guards against the state no longer belonging to a rotating block.
        if (!(state.getBlock() instanceof IRotate block)) return;
        Direction.Axis axis = block.getRotationAxis(state);
        float coilAngle = be.coilAngleRadians(partialTicks);

        KineticBlockEntityRenderer.renderRotatingKineticBlock(
            be,
            KineticBlockEntityRenderer.shaft(axis),
            ms,
            buffer.getBuffer(RenderType.solid()),
            light
        );

        // The coil model is drawn only while a strand is attached.
        if (be.clientHasStrand()) {
            SuperByteBuffer coil = CachedBuffers.partial(LoconauticsPartialModels.HOSE_WINCH_COIL, state);
            spin(coil, state, axis, coilAngle).light(light).renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    /** Spins the coil around the rotation axis, then orients it like the block. */
    private static SuperByteBuffer spin(SuperByteBuffer coil, BlockState state,
                                        Direction.Axis axis, float angle) {
        // Each call multiplies onto the transform, so this spin acts last on the vertices: it
        // turns the already oriented coil about the world rotation axis.
        coil.rotateCentered(angle, Direction.get(Direction.AxisDirection.POSITIVE, axis));
        return placeAsBlock(coil, state);
    }

    /** Apply the blockstate model's rotations (Y then X, degrees) to the coil so it
     *  lines up with the placed block. */
    private static SuperByteBuffer placeAsBlock(SuperByteBuffer coil, BlockState state) {
        Direction facing = state.getValue(DirectionalKineticBlock.FACING);
        boolean alongFirst = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        // Matches the block's shape table: three X quarter turns for horizontal facings, two for
        // UP, none for DOWN.
        int xRot = facing.getAxis().isHorizontal() ? 270 : (facing == Direction.UP ? 180 : 0);
        int yRot;
        switch (facing) {
            case NORTH -> yRot = 0;
            case SOUTH -> yRot = 180;
            case EAST  -> yRot = 90;
            case WEST  -> yRot = 270;
            // Vertical facings take 0 or 90 degrees from the flag, just as the shape table takes 0
            // or 1 Y turn.
            default    -> yRot = alongFirst ? 0 : 90;
        }
        // Angles are negated to turn the same way as blockstate model rotations. Y is set first so
        // that X acts first on the vertices.
        coil.rotateCentered(-yRot * Mth.DEG_TO_RAD, Direction.UP);
        coil.rotateCentered(-xRot * Mth.DEG_TO_RAD, Direction.EAST);
        return coil;
    }

    // ----- hose strand ---------------------------------------------------------------

    private void renderStrand(HoseWinchBlockEntity be, Level level, PoseStack ms,
                              MultiBufferSource buffer, float partialTicks) {
        // Null when the winch is not on a sub-level; points then stay in world coordinates.
        ClientSubLevel ownerSub = Sable.HELPER.getContainingClient(be);
        Pose3dc ownerPose = ownerSub == null ? null : ownerSub.renderPose();

        // Prefer the synced strand points; without them, fall back to a straight
        // polyline from the winch to the nozzle.
        List<Vec3> points = ropePoints(be, ownerPose, partialTicks);
        List<Vec3> outPts = null;
        if (points == null) {
            Vec3 worldAttach = resolveNozzlePoint(be, level);
            if (worldAttach == null) return;
            Vec3 attach = be.getAttachmentPoint();
            // The attachment point is local to the owner, so it is moved to world space to meet
            // the world-space nozzle.
            if (ownerPose != null) attach = transform(ownerPose, attach, false);
            List<Vec3> world = buildPolyline(attach, worldAttach, be.clientLength());
            outPts = ownerPose == null ? world : toLocal(ownerPose, world);
            points = outPts;
        }
        // At least two points are needed to form a segment.
        if (points.size() < 2) return;

        // Splice the nozzle's rendered position into the polyline tail so the hose end
        // stays attached to the nozzle.
        Vec3 nozzleWorldLive = resolveNozzlePoint(be, level);
        if (nozzleWorldLive != null) {
            // Copied because the point list may be immutable; buildPolyline can return List.of.
            List<Vec3> spliced = new ArrayList<>(points);
            // The nozzle position is in world space, so it is brought into the owner-local frame
            // like the other points.
            spliced.set(spliced.size() - 1, ownerPose == null ? nozzleWorldLive : transform(ownerPose, nozzleWorldLive, true));
            points = spliced;
        }

        // World-frame polyline for light sampling.
        List<Vec3> worldPoints = points;
        // Points may be owner-local, but light must be sampled at world positions.
        if (ownerPose != null) {
            worldPoints = new ArrayList<>(points.size());
            for (Vec3 p : points) worldPoints.add(transform(ownerPose, p, false));
        }

        BlockPos blockPos = be.getBlockPos();
        VertexConsumer vb = buffer.getBuffer(RenderType.solid());
        SuperByteBuffer knot = CachedBuffers.partialFacing(
            LoconauticsPartialModels.HOSE_STRAND_KNOT,
            be.getBlockState(), Direction.NORTH
        );
        // Nozzle knot only when the nozzle position is known and the model is loaded.
        SuperByteBuffer nozzleKnot = nozzleWorldLive == null
            ? null
            : (LoconauticsPartialModels.HOSE_NOZZLE_KNOT.get() == null
                ? null
                : CachedBuffers.partialFacing(LoconauticsPartialModels.HOSE_NOZZLE_KNOT, be.getBlockState(), Direction.NORTH));

        Quaternionf orient = new Quaternionf();
        double distFromRope = 0.0;
        // orient is reused, so after the loop it holds the last drawn segment's direction, which
        // orients the end knot.
        for (int i = 0; i < points.size() - 1; i++) {
            Vec3 from = points.get(i);
            Vec3 to = points.get(i + 1);
            double length = RopeRendering.orientSegment(orient, from, to);
            // Degenerate segments are skipped and do not advance distFromRope.
            if (length < 1.0E-5) continue;

            SuperByteBuffer middle = CachedBuffers.partialFacing(
                LoconauticsPartialModels.HOSE_STRAND,
                be.getBlockState(), Direction.NORTH
            );
            float scale = hoseSwell(be, distFromRope, partialTicks);
            // The winch end gets no knot; every later segment starts with one. Offsets are
            // relative to the block because the pose stack sits at the block origin.
            HoseDraw.segment(ms, vb, middle, i > 0 ? knot : null, orient,
                from.x - blockPos.getX(), from.y - blockPos.getY(), from.z - blockPos.getZ(),
                length, scale, worldLight(level, worldPoints.get(i)));
            distFromRope += length;
        }
        // End knot at the polyline tail — the nozzle knot if available, else a plain knot.
        if (nozzleKnot != null) {
            Vec3 end = points.getLast();
            HoseDraw.nozzleKnotAtEnd(ms, vb, nozzleKnot, orient,
                end.x - blockPos.getX(), end.y - blockPos.getY(), end.z - blockPos.getZ(),
                worldLight(level, worldPoints.getLast()));
        } else {
            Vec3 end = points.getLast();
            HoseDraw.knot(ms, vb, knot, orient,
                end.x - blockPos.getX(), end.y - blockPos.getY(), end.z - blockPos.getZ(), 1f,
                worldLight(level, worldPoints.getLast()));
        }

        // Holding a hose takes precedence over hover highlighting; Ponder scenes never show the
        // outline.
        if (holdingHoseItem() && !(level instanceof PonderLevel)) {
            RopeRendering.renderHitbox(ms, buffer, points, blockPos, 0.125F);
        } else if (be.clientStrandId() != null && be.clientStrandId().equals(SteelCableHover.hoveredWinchHose)) {
            RopeRendering.renderHitbox(ms, buffer, points, blockPos, 0.1875F);
        }
    }

    /**
     * The rope polyline from the synced client strand, in the owner's local frame when the
     * winch sits on a sub-level. Needs at least two points; otherwise falls back to
     * {@link HoseWinchBlockEntity#ponderRopePoints}, which may return {@code null}.
     */
    @Nullable
    private static List<Vec3> ropePoints(HoseWinchBlockEntity be, @Nullable Pose3dc ownerPose, float partialTicks) {
        UUID strand = be.clientStrandId();
        ClientStrands.Strand live = strand == null ? null : StrandKind.WINCH_HOSE.clientStrands().get(strand);
        // Fewer than two live points cannot form a segment, so use the ponder points instead.
        if (live == null || live.size() < 2) {
            return be.ponderRopePoints(partialTicks);
        }
        List<Vec3> pts = new ArrayList<>(live.size());
        Vector3d scratch = new Vector3d();
        for (ClientStrands.Point p : live.points()) {
            p.renderPos(partialTicks, scratch);
            // Strand points are in world space; convert them into the owner frame the renderer
            // draws in.
            if (ownerPose != null) ownerPose.transformPositionInverse(scratch);
            pts.add(new Vec3(scratch.x, scratch.y, scratch.z));
        }
        return pts;
    }

    private static Vec3 transform(Pose3dc pose, Vec3 p, boolean invert) {
        Vector3d v = new Vector3d(p.x, p.y, p.z);
        Vector3d out = invert ? pose.transformPositionInverse(v, new Vector3d())
                : pose.transformPosition(v, new Vector3d());
        return new Vec3(out.x, out.y, out.z);
    }

    private static List<Vec3> toLocal(Pose3dc pose, List<Vec3> world) {
        List<Vec3> out = new ArrayList<>(world.size());
        for (Vec3 p : world) out.add(transform(pose, p, true));
        return out;
    }

    /** Whether either hand is currently holding a {@link HoseItem}. Gates the hitbox outline. */
    private static boolean holdingHoseItem() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        return player.getMainHandItem().getItem() instanceof HoseItem
                || player.getOffhandItem().getItem() instanceof HoseItem;
    }

    /** Fallback polyline attach→nozzle, used when no strand points are available
     *  (see {@link #ropePoints}). A straight line split into segments of one block,
     *  with the shorter remainder first. */
    private static List<Vec3> buildPolyline(Vec3 attach, Vec3 nozzle, float length) {
        double straightLen = attach.distanceTo(nozzle);
        // Coincident endpoints would divide by zero; the resulting zero-length segment is skipped
        // by the draw loop.
        if (straightLen < 1.0E-4) return List.of(attach, nozzle);
        Vec3 dir = nozzle.subtract(attach).scale(1.0 / straightLen);

        // The epsilon stops float noise such as 3.0000001 from adding a fourth segment. For
        // example, length 2.5 gives 3 segments with points at 0, 0.5, 1.5 and 2.5.
        int segments = Math.max(1, (int) Math.ceil(straightLen - 1e-6));
        // The first segment's length lies in (0, 1]; all later segments are exactly one block.
        double uprightLen = straightLen - (segments - 1);

        List<Vec3> out = new ArrayList<>(segments + 1);
        out.add(attach);
        double cum = uprightLen;
        out.add(attach.add(dir.scale(cum)));
        for (int i = 1; i < segments; i++) {
            cum += 1.0;
            out.add(attach.add(dir.scale(cum)));
        }
        return out;
    }

    /** Resolve the cached {@code (clientNozzleSub, clientNozzleLocal)} pair to a world
     *  point via the nozzle sub-level's render pose. Returns {@code null} when either is
     *  missing or the sub-level isn't available on the client. */
    @Nullable
    private static Vec3 resolveNozzlePoint(HoseWinchBlockEntity be, Level level) {
        UUID subId = be.clientNozzleSub();
        BlockPos local = be.clientNozzleLocal();
        if (subId == null || local == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        // Fails for an unknown id or a sub-level that is not client-side.
        if (container.getSubLevel(subId) instanceof ClientSubLevel client) {
            Pose3dc pose = client.renderPose();
            Vec3 blockLocal = StrandAnchors.hoseNozzle(local);
            Vector3d world = pose.transformPosition(new Vector3d(blockLocal.x, blockLocal.y, blockLocal.z), new Vector3d());
            return new Vec3(world.x, world.y, world.z);
        }
        return null;
    }

    /**
     * Cross-section scale (relative to the base radius) for the hose segment starting
     * {@code distFromRope} blocks from the winch. Without fluid the hose stays at base size;
     * when the fluid reaches the nozzle a travelling wave is drawn, otherwise the fill front.
     */
    private static float hoseSwell(HoseWinchBlockEntity be, double distFromRope, float partialTicks) {
        if (!be.clientHasFluid()) return 1f;

        // The tolerance absorbs float error when the reach equals the length.
        boolean fullyDeployed = be.clientReach() >= be.clientLength() - 0.001f;

        if (fullyDeployed) {
            // Phase offset per block along the hose; the wave runs the other way when reversed.
            double spread = distFromRope * 0.25 * Math.PI * 2.0;
            double phase = be.clientReversed()
                    ? be.wavePhase(partialTicks) + spread
                    : be.wavePhase(partialTicks) - spread;
            return HoseSwell.scale(HoseSwell.wavePx(phase));
        }

        return HoseSwell.scale(HoseSwell.frontPx(be.clientFill(partialTicks), distFromRope));
    }

    /** Sample the world light at a polyline point. */
    private static int worldLight(Level level, Vec3 worldPoint) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(worldPoint.x, worldPoint.y, worldPoint.z));
    }

    @Override
    public boolean shouldRenderOffScreen(HoseWinchBlockEntity be) {
        // The hose reaches far beyond the block, so block-based culling would hide it.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(HoseWinchBlockEntity be) {
        AABB box = be.getRenderBoundingBox();
        Level level = be.getLevel();
        if (level == null) return box;

        ClientSubLevel ownerSub = Sable.HELPER.getContainingClient(be);
        Pose3dc ownerPose = ownerSub == null ? null : ownerSub.renderPose();
        // Uses end-of-tick positions; the inflate below covers the movement within a tick.
        List<Vec3> ropePoints = ropePoints(be, ownerPose, 1.0f);
        if (ropePoints != null) {
            for (Vec3 p : ropePoints) {
                // Pads each point by one block to cover the hose thickness and knots.
                box = box.minmax(new AABB(p, p).inflate(1.0));
            }
        }

        Vec3 worldAttach = resolveNozzlePoint(be, level);
        if (worldAttach != null) {
            // The box is kept in the owner frame, like the rope points.
            Vec3 localAttach = ownerPose == null ? worldAttach : transform(ownerPose, worldAttach, true);
            box = box.minmax(new AABB(localAttach, localAttach).inflate(1.0));
        }
        return box;
    }

    @Override
    public boolean shouldRender(HoseWinchBlockEntity be, Vec3 cameraPos) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
