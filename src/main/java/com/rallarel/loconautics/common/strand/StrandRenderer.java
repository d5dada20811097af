/*
 * Draws client-side strands as chains of model segments with knots at the joints and at the ends.
 * renderAll takes each strand from ClientStrands and skips it when a sub-level holding one of its
 * ends is not loaded on the client. It then builds oriented render points with buildRenderPoints
 * and draws one segment per consecutive pair, knots or nozzle knots at the two ends, and a line
 * outline for the strand picked out by outlinedStrand. Ends held by a sub-level follow that
 * sub-level's render pose, so strands stay attached to moving bodies between point updates. Any
 * segment or end knot whose point a portal cut hides for either end's body is left out.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.client.HoseDraw;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlockEntity;
import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class StrandRenderer {

    private static final Vector3d UP = new Vector3d(0, 1, 0);

    private static final Vector3d DOWN = new Vector3d(0, -1, 0);

    /**
     * Half-width in blocks of the square cross-section drawn by renderOutline.
     */
    public static final float OUTLINE_RADIUS = 0.1875f;

    /**
     * The orientation turns the model's +Y axis onto the direction toward the next point.
     */
    private record RenderPoint(Quaternionf orientation, Vector3d position) {}

    /**
     * Returns a girth multiplier for one segment, from the strand length before that segment and
     * the whole strand length; the renderer uses 1 when no swell is given.
     */
    @FunctionalInterface
    public interface SegmentSwell {
        float at(UUID strandId, double cumLength, double totalLength, float partialTicks);
    }

    private StrandRenderer() {}

    /**
     * Without a nozzle predicate, nozzle model or swell, every strand gets plain knots at both
     * ends and uniform girth.
     */
    public static void renderAll(PoseStack ps, MultiBufferSource buffer, Vec3 cam, float partialTicks,
                                 ClientStrands strands, PartialModel middleModel, PartialModel knotModel,
                                 double downhillY, @Nullable UUID outlinedStrand) {
        renderAll(ps, buffer, cam, partialTicks, strands, middleModel, knotModel, downhillY,
                outlinedStrand, null, null, null);
    }

    public static void renderAll(PoseStack ps, MultiBufferSource buffer, Vec3 cam, float partialTicks,
                                 ClientStrands strands, PartialModel middleModel, PartialModel knotModel,
                                 double downhillY, @Nullable UUID outlinedStrand,
                                 @Nullable Predicate<BlockEntity> nozzleEnd,
                                 @Nullable PartialModel nozzleKnotModel,
                                 @Nullable SegmentSwell swell) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // Nothing is drawn until a level exists and both models have loaded.
        if (level == null || middleModel.get() == null || knotModel.get() == null) {
            return;
        }
        SuperByteBuffer middle = CachedBuffers.partialFacing(middleModel, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        SuperByteBuffer knot = CachedBuffers.partialFacing(knotModel, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        // Nozzle ends fall back to the plain knot when no nozzle model is given or it has not
        // loaded yet.
        SuperByteBuffer nozzleKnot = (nozzleKnotModel != null && nozzleKnotModel.get() != null)
                ? CachedBuffers.partialFacing(nozzleKnotModel, AllBlocks.ROPE.getDefaultState(), Direction.NORTH)
                : knot;
        for (Map.Entry<UUID, ClientStrands.Strand> entry : strands.entries()) {
            if (endGone(level, entry.getValue().start()) || endGone(level, entry.getValue().end())) {
                continue;
            }
            List<RenderPoint> render = buildRenderPoints(level, partialTicks, entry.getValue(), downhillY);
            if (render.size() < 2) {
                continue;
            }
            VertexConsumer vb = buffer.getBuffer(RenderType.solid());
            boolean nozzleStart = nozzleEnd != null && nozzleEnd.test(holderAt(level, entry.getValue().start()));
            boolean nozzleTip = nozzleEnd != null && nozzleEnd.test(holderAt(level, entry.getValue().end()));
            double totalLen = 0;
            // The total length is only summed when a swell needs it. For points 1 and then 2
            // blocks apart, totalLen is 3, and swell is called with cum 0 and then cum 1.
            if (swell != null) {
                for (int i = 1; i < render.size(); i++) {
                    totalLen += render.get(i).position().distance(render.get(i - 1).position());
                }
            }
            double cum = 0;
            for (int i = 1; i < render.size(); i++) {
                RenderPoint from = render.get(i - 1);
                double segLen = render.get(i).position().distance(from.position());
                float girth = swell == null ? 1f : swell.at(entry.getKey(), cum, totalLen, partialTicks);
                // Portal cut: a body-portal hiding the segment's midpoint hides this whole segment.
                Vector3d to = render.get(i).position();
                Vector3d mid = new Vector3d((from.position().x + to.x) * 0.5,
                        (from.position().y + to.y) * 0.5, (from.position().z + to.z) * 0.5);
                if (!cutAt(entry.getValue(), mid)) {
                    // The first segment gets no joint knot because the strand's start has its own
                    // end knot or nozzle knot below; every later segment gets a knot at the joint
                    // where it starts.
                    boolean drawKnot = i > 1;
                    renderSegment(level, ps, vb, middle, knot, from, segLen, cam, drawKnot, girth);
                }
                cum += segLen;
            }
            RenderPoint first = render.get(0);
            RenderPoint last = render.get(render.size() - 1);
            // With no nozzle predicate both ends get plain knots; with one, only nozzle ends get a
            // knot and other ends get none.
            if (nozzleEnd == null) {
                if (!cutAt(entry.getValue(), first.position())) {
                    renderKnot(level, ps, vb, knot, first, cam, 1f);
                }
                if (!cutAt(entry.getValue(), last.position())) {
                    renderKnot(level, ps, vb, knot, last, cam, 1f);
                }
            } else {
                // Hose connector block entities count as nozzle ends even when the predicate
                // rejects them.
                boolean startNozzle = nozzleStart || holderAt(level, entry.getValue().start()) instanceof HoseConnectorBlockEntity;
                boolean endNozzle = nozzleTip || holderAt(level, entry.getValue().end()) instanceof HoseConnectorBlockEntity;
                if (startNozzle && !cutAt(entry.getValue(), first.position())) {
                    Vector3d p = first.position();
                    HoseDraw.nozzleKnotAtStart(ps, vb, nozzleKnot, first.orientation(),
                            p.x - cam.x, p.y - cam.y, p.z - cam.z, lightAt(level, p));
                }
                if (endNozzle && !cutAt(entry.getValue(), last.position())) {
                    Vector3d p = last.position();
                    HoseDraw.nozzleKnotAtEnd(ps, vb, nozzleKnot, last.orientation(),
                            p.x - cam.x, p.y - cam.y, p.z - cam.z, lightAt(level, p));
                }
            }

            // A null outlinedStrand never equals a key, so no outline is drawn.
            if (entry.getKey().equals(outlinedStrand)) {
                renderOutline(ps, buffer, render, cam);
            }
        }
    }

    /**
     * Looks in the main level when the end has no sub-level id, and returns null when that
     * sub-level is not loaded as a ClientSubLevel.
     */
    @Nullable
    private static BlockEntity holderAt(Level level, @Nullable StrandEnd end) {
        if (end == null) {
            return null;
        }
        Level holderLevel = level;
        if (end.subLevelId() != null) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !(container.getSubLevel(end.subLevelId()) instanceof ClientSubLevel sub)) {
                return null;
            }
            holderLevel = sub.getLevel();
        }
        return holderLevel.getBlockEntity(end.local());
    }

    /**
     * Only ends on a sub-level that the client lacks count as gone; null ends and main-level ends
     * never do.
     */
    private static boolean endGone(Level level, @Nullable StrandEnd end) {
        if (end == null || end.subLevelId() == null) {
            return false;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null || !(container.getSubLevel(end.subLevelId()) instanceof ClientSubLevel);
    }

    /**
     * A point is hidden when the portal cuts for either end's body hide it; a null end is not
     * checked.
     */
    private static boolean cutAt(ClientStrands.Strand strand, Vector3d p) {
        StrandEnd start = strand.start();
        StrandEnd end = strand.end();
        return (start != null && PortalCutsClient.hiddenForBody(start.subLevelId(), p.x, p.y, p.z))
                || (end != null && PortalCutsClient.hiddenForBody(end.subLevelId(), p.x, p.y, p.z));
    }

    private static void renderKnot(Level level, PoseStack ps, VertexConsumer vb, SuperByteBuffer knot,
                                   RenderPoint at, Vec3 cam, float scale) {
        Vector3d p = at.position();
        HoseDraw.knot(ps, vb, knot, at.orientation(), p.x - cam.x, p.y - cam.y, p.z - cam.z,
                scale, lightAt(level, p));
    }

    /**
     * Light is sampled at the block containing the point, not blended.
     */
    private static int lightAt(Level level, Vector3d p) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(p.x, p.y, p.z));
    }

    private static void renderSegment(Level level, PoseStack ps, VertexConsumer vb, SuperByteBuffer middle,
                                      SuperByteBuffer knot, RenderPoint from, double segLen, Vec3 cam,
                                      boolean drawKnot, float girth) {
        // Segments shorter than 1e-6 are skipped, so no zero-length model is stretched.
        if (segLen < 1e-6) {
            return;
        }
        Vector3d p = from.position();
        HoseDraw.segment(ps, vb, middle, drawKnot ? knot : null, from.orientation(), p.x - cam.x, p.y - cam.y, p.z - cam.z,
                segLen, girth, lightAt(level, p));
    }

    /**
     * Yields one render point per input point. The first comes from the live end or the
     * interpolated point 0, pushed forward by the start trim. Input points 1 to n-2 follow, each
     * oriented toward its successor, and the last comes from the live end or the last input point
     * and keeps the previous orientation. Four input points therefore give four render points. An
     * empty list means the strand is skipped.
     */
    private static List<RenderPoint> buildRenderPoints(Level level, float partialTicks,
                                                       ClientStrands.Strand strand, double downhillY) {
        List<ClientStrands.Point> input = strand.points();
        List<RenderPoint> out = new ArrayList<>();
        if (input.size() < 2) {
            return out;
        }
        Vector3d first = liveEnd(level, strand.start());
        if (first == null) {
            first = input.get(0).renderPos(partialTicks, new Vector3d());
        }
        Vector3d second = input.get(1).renderPos(partialTicks, new Vector3d());
        Vector3d normal = second.sub(first, new Vector3d());
        double firstLen = normal.length();
        // If the first two points coincide there is no direction to orient by, so the empty list
        // makes the caller skip the strand.
        if (firstLen < 1e-6) {
            return out;
        }
        normal.normalize();
        // The trim is capped at 90% of the first segment so the start never passes the second
        // point. A holder trim of 0.5 on a first segment of length 0.4 gives a trim of 0.36.
        double trim = Math.min(startTrim(level, strand.start()), firstLen * 0.9);
        if (trim > 0) {
            first.fma(trim, normal);
        }

        Quaternionf running = orient(normal);
        // Only the two end points are lowered by downhillY; the middle points keep their
        // interpolated height.
        out.add(new RenderPoint(new Quaternionf(running), lowered(first, downhillY)));

        Vector3d prevPos = new Vector3d();
        Vector3d nextPos = new Vector3d();
        for (int i = 2; i < input.size(); i++) {
            input.get(i - 1).renderPos(partialTicks, prevPos);
            input.get(i).renderPos(partialTicks, nextPos);
            Vector3d step = nextPos.sub(prevPos, new Vector3d());
            // A zero-length step keeps the previous orientation rather than normalizing a zero
            // vector.
            if (step.length() > 1e-6) {
                running = orient(step.normalize());
            }
            out.add(new RenderPoint(new Quaternionf(running), new Vector3d(prevPos)));
        }

        Vector3d last = liveEnd(level, strand.end());
        if (last == null) {
            last = input.get(input.size() - 1).renderPos(partialTicks, new Vector3d());
        }
        out.add(new RenderPoint(new Quaternionf(running), lowered(last, downhillY)));

        return out;
    }

    /**
     * Gives the holder's start trim, and 0 when there is no end, the end's sub-level is not
     * loaded, or the block entity is not a StrandHolder.
     */
    private static double startTrim(Level level, @Nullable StrandEnd end) {
        if (end == null) {
            return 0.0;
        }
        Level holderLevel = level;
        if (end.subLevelId() != null) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !(container.getSubLevel(end.subLevelId()) instanceof ClientSubLevel sub)) {
                return 0.0;
            }
            holderLevel = sub.getLevel();
        }
        return holderLevel.getBlockEntity(end.local()) instanceof StrandHolder holder
                ? holder.strandStartTrim()
                : 0.0;
    }

    /**
     * Main-level ends return null, so the caller uses the synced point. For a sub-level end, the
     * holder's attachment point, or the block centre, is in sub-level coordinates and is carried
     * into world space by the sub-level's render pose.
     */
    @Nullable
    private static Vector3d liveEnd(Level level, @Nullable StrandEnd end) {
        if (end == null || end.subLevelId() == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(end.subLevelId()) instanceof ClientSubLevel sub)) {
            return null;
        }
        Vec3 anchor = sub.getLevel().getBlockEntity(end.local()) instanceof StrandHolder holder
                ? holder.getAttachmentPoint()
                : Vec3.atCenterOf(end.local());
        return sub.renderPose().transformPosition(new Vector3d(anchor.x, anchor.y, anchor.z), new Vector3d());
    }

    private static Vector3d lowered(Vector3d v, double downhillY) {
        return new Vector3d(v.x, v.y - downhillY, v.z);
    }

    /**
     * Builds the shortest-arc rotation as (from × to, 1 + from·to), normalized; both vectors are
     * expected to be unit length. From UP to +X, the cross product is (0,0,-1) and the dot product
     * is 0, giving a 90° turn about -Z that carries +Y onto +X.
     */
    public static Quaternionf rotationTo(Vector3dc from, Vector3dc to) {
        Vector3d axis = new Vector3d();
        from.cross(to, axis);
        double dot = from.dot(to);
        Quaternionf q = new Quaternionf((float) axis.x(), (float) axis.y(), (float) axis.z(), 1f + (float) dot);
        return q.normalize();
    }

    /**
     * Directions tilting down past -0.15 are built from DOWN and then given a half turn about Z.
     * The half turn maps +Y to -Y, which the first rotation carries onto dir, so the model still
     * points along dir without building a rotation from UP to a nearly opposite vector.
     */
    private static Quaternionf orient(Vector3d dir) {
        if (dir.dot(UP) < -0.15) {
            return rotationTo(DOWN, dir).rotateZ((float) Math.PI);
        }
        return rotationTo(UP, dir);
    }

    /**
     * Draws a square box along the strand with one line per corner per pass, over size+1 passes.
     * At i=0 both points are the first render point, and lines join each corner to its 90°
     * Y-rotated neighbour, closing the start cap; at i=size the same happens at the last point.
     * Rotating (-r,0,-r) by 90° gives (-r,0,r), the next corner of the square. The middle passes
     * join matching corners of consecutive points.
     */
    private static void renderOutline(PoseStack ps, MultiBufferSource buffer, List<RenderPoint> render, Vec3 cam) {
        float rad = OUTLINE_RADIUS;

        Vector3d[] corners = new Vector3d[] {
                new Vector3d(-rad, 0, -rad),
                new Vector3d(-rad, 0, rad),
                new Vector3d(rad, 0, rad),
                new Vector3d(rad, 0, -rad)
        };

        // Vertices are camera-relative, black at 40% alpha, and each carries the line's own
        // direction as its normal.
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        Matrix4f pose = ps.last().pose();
        Vector3d previous = new Vector3d();
        Vector3d current = new Vector3d();
        Vector3d diff = new Vector3d();
        for (int i = 0; i < render.size() + 1; i++) {
            RenderPoint before = render.get(Math.max(0, i - 1));
            RenderPoint after = render.get(Math.min(render.size() - 1, i));
            boolean start = i == 0;
            boolean end = i == render.size();
            for (Vector3d corner : corners) {
                Vector3d baseCorner = start
                        ? corner.rotateY(Math.PI / 2, previous)
                        : corner;
                before.orientation().transform(baseCorner, previous).add(before.position()).sub(cam.x, cam.y, cam.z);

                baseCorner = end
                        ? corner.rotateY(Math.PI / 2, corner)
                        : corner;
                after.orientation().transform(baseCorner, current).add(after.position()).sub(cam.x, cam.y, cam.z);

                current.sub(previous, diff).normalize();

                lines.addVertex(pose, (float) previous.x, (float) previous.y, (float) previous.z)
                        .setColor(0, 0, 0, 0.4f)
                        .setNormal(ps.last(), (float) diff.x, (float) diff.y, (float) diff.z);
                lines.addVertex(pose, (float) current.x, (float) current.y, (float) current.z)
                        .setColor(0, 0, 0, 0.4f)
                        .setNormal(ps.last(), (float) diff.x, (float) diff.y, (float) diff.z);
            }
        }
    }
}
