/*
 * paint walks every client track graph and keeps nodes in the given dimension that lie in the plot
 * grid. It turns each of their edges into map pixels: curves are sampled, straights are one line,
 * and inter-dimensional seams are linked only when close. It then draws an outline followed by
 * height-tinted track. While painting it records one location per coarse cell in TRACKED and
 * stores a signature of their poses. needsRedraw compares that signature later, so it only means
 * something after a paint has run.
 */
package com.rallarel.loconautics.client.trainmap;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.TrackHostFramesClient;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.CreateClient;
import com.simibubi.create.compat.trainmap.TrainMapRenderer;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.infrastructure.config.CClient;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

// Paints track that lives in the sub-level plot grid onto Create's train map.
// Every point is transformed through the pose the client has for its plot, so
// the painted track follows where the sub-level currently is.
public final class SubLevelTrackPainter
{
    /** Hue rotation applied to the theme's track colour. */
    private static final float HUE_SHIFT = 52f / 144;
    /**
     * Theme colours with saturation below GREY_LIMIT are not hue-rotated; they get this fixed hue
     * and saturation instead.
     */
    private static final float GREY_HUE = 0.48f;
    private static final float GREY_SATURATION = 0.4f;
    private static final float GREY_LIMIT = 0.12f;
    private static final int OUTLINE = 0xFF000000;
    /**
     * 150 ms is the minimum spacing between a paint and the next positive redraw check.
     */
    private static final long REDRAW_GAP_NANOS = 150_000_000L;
    /** Seam endpoints farther apart than this are not linked. */
    private static final double MAX_SEAM_LINK = 3;
    /**
     * Caps how many segments one curved edge is split into.
     */
    private static final int MAX_CURVE_STEPS = 96;

    /**
     * A cell is the halved node coordinate shifted right by 6. For example, getX 300 gives 150 >>
     * 6 = 2.
     */
    private static final int TRACKED_CELL_SHIFT = 6;
    private static final int MAX_TRACKED = 256;
    /**
     * Filled again on each paint and capped at MAX_TRACKED entries. Its poses feed signature.
     */
    private static final List<TrackNodeLocation> TRACKED = new ArrayList<>();

    private static int lastSignature;
    private static long lastRedrawNanos;

    private SubLevelTrackPainter()
    {
    }

    /**
     * x and z are map pixel coordinates, and y is the world height that later sets the pixel's
     * alpha.
     */
    private record Pixel(int x, int z, double y)
    {
    }

    /** Cheap probe: true when a tracked plot's pose or the ghost frames
     *  changed since the last paint. Rate-limited. */
    public static boolean needsRedraw()
    {
        // With nothing tracked and no ghost frames, no pose change can require a redraw.
        if (TRACKED.isEmpty() && TrackHostFramesClient.frames().isEmpty())
            return false;
        if (System.nanoTime() - lastRedrawNanos < REDRAW_GAP_NANOS)
            return false;
        return signature() != lastSignature;
    }

    private static int signature()
    {
        // Seeding with the ghost frame version makes frame changes alter the hash. A missing pose
        // contributes 0, so a pose arriving later changes the signature.
        int hash = TrackHostFramesClient.version();
        for (TrackNodeLocation location : TRACKED)
        {
            Pose3dc pose = RailSeams.clientPoseOf(location);
            hash = 31 * hash + (pose == null ? 0 : poseHash(pose));
        }
        return hash;
    }

    // Position quantized to quarter blocks, orientation components to 1/64,
    // so small jitter doesn't trigger a redraw.
    private static int poseHash(Pose3dc pose)
    {
        Vector3dc position = pose.position();
        Quaterniondc q = pose.orientation();
        // Flooring at ×4 puts x = 10.3 and x = 10.49 in the same bucket (41), while 10.5 moves to
        // 42. A quaternion component of 0.70 becomes floor(44.8) = 44.
        int hash = Mth.floor(position.x() * 4);
        hash = 31 * hash + Mth.floor(position.y() * 4);
        hash = 31 * hash + Mth.floor(position.z() * 4);
        hash = 31 * hash + Mth.floor(q.x() * 64);
        hash = 31 * hash + Mth.floor(q.y() * 64);
        hash = 31 * hash + Mth.floor(q.z() * 64);
        return 31 * hash + Mth.floor(q.w() * 64);
    }

    public static void paint(TrainMapRenderer map, ResourceKey<Level> dimension)
    {
        TRACKED.clear();
        // The rate limit in needsRedraw counts from this moment.
        lastRedrawNanos = System.nanoTime();
        List<Pixel> pixels = new ArrayList<>();

        // One representative location per cell is tracked; their poses make up
        // the redraw signature.
        LongOpenHashSet cells = new LongOpenHashSet();
        for (TrackGraph graph : CreateClient.RAILWAYS.trackNetworks.values())
        {
            for (TrackNodeLocation location : graph.getNodes())
            {
                if (location.dimension != dimension || !RailSeams.inPlotGrid(location))
                    continue;
                // Cells are noted before the pose check, so a location still waiting for its pose
                // is tracked anyway. Its pose arriving then changes the signature and triggers a
                // redraw.
                noteCell(cells, location);
                if (RailSeams.clientPoseOf(location) == null)
                    continue; // pose not received yet
                TrackNode node = graph.locateNode(location);
                Map<TrackNode, TrackEdge> connections = node == null ? null : graph.getConnectionsFrom(node);
                if (connections == null)
                    continue;
                for (Map.Entry<TrackNode, TrackEdge> connection : connections.entrySet())
                {
                    TrackNodeLocation otherLocation = connection.getKey().getLocation();
                    // An edge between two plot-grid nodes in this dimension is collected from the
                    // end whose neighbour has the smaller or equal hash. An edge leading out of
                    // the dimension or plot grid is collected from this end, because the far end
                    // is never visited.
                    if (connection.getKey().hashCode() <= node.hashCode() || otherLocation.dimension != dimension
                        || !RailSeams.inPlotGrid(otherLocation))
                        collect(pixels, node, connection.getKey(), connection.getValue());
                }
            }
        }
        // The signature is taken after TRACKED is filled, so it reflects exactly the poses this
        // paint used.
        lastSignature = signature();
        draw(map, pixels);
        LoconauticsConstants.LOGGER.info("[turntableghost] map paint {} pixels, {} tracked cells, {} ghost plates",
            pixels.size(), TRACKED.size(), TrackHostFramesClient.frames().size());
    }

    private static void noteCell(LongOpenHashSet cells, TrackNodeLocation location)
    {
        // The cell is computed before the cap check, and the first location seen in a cell is the
        // one kept.
        int cellX = Mth.floor(location.getX() / 2.0) >> TRACKED_CELL_SHIFT;
        int cellZ = Mth.floor(location.getZ() / 2.0) >> TRACKED_CELL_SHIFT;
        if (TRACKED.size() >= MAX_TRACKED)
            return;
        if (cells.add(key(cellX, cellZ)))
            TRACKED.add(location);
    }

    private static void collect(List<Pixel> out, TrackNode node, TrackNode other, TrackEdge edge)
    {
        TrackNodeLocation a = node.getLocation();
        TrackNodeLocation b = other.getLocation();

        // Inter-dimensional edges are drawn only when they form a seam; otherwise they add
        // nothing.
        if (edge.isInterDimensional())
        {
            if (RailSeams.isSeam(a, b))
                seamLink(out, a, b);
            return;
        }

        // The whole edge is transformed through node1's pose, so both ends stay in one frame.
        Pose3dc pose = RailSeams.clientPoseOf(edge.node1.getLocation());
        if (pose == null)
            return;
        // Curves are sampled in steps; straights only need their two endpoints.
        int steps = edge.isTurn() ? Mth.clamp(Mth.ceil(edge.getLength() * 1.5), 2, MAX_CURVE_STEPS) : 1;
        Vec3 previous = worldOf(pose, edge.getPosition(null, 0));
        for (int i = 1; i <= steps; i++)
        {
            Vec3 next = worldOf(pose, edge.getPosition(null, (double) i / steps));
            segment(out, previous, next);
            previous = next;
        }
    }

    /** A seam: a straight link between the two transformed endpoints, drawn
     *  only when they are close enough. */
    private static void seamLink(List<Pixel> out, TrackNodeLocation a, TrackNodeLocation b)
    {
        Pose3dc poseA = RailSeams.clientPoseOf(a);
        Pose3dc poseB = RailSeams.clientPoseOf(b);
        // Each endpoint uses its own plot's pose. A missing pose leaves the point untransformed.
        Vec3 pa = worldOf(poseA, a.getLocation());
        Vec3 pb = worldOf(poseB, b.getLocation());
        if (pa.distanceTo(pb) <= MAX_SEAM_LINK)
            segment(out, pa, pb);
    }

    // Transforms a point through the pose; without a pose it stays unchanged.
    private static Vec3 worldOf(Pose3dc pose, Vec3 local)
    {
        if (pose == null)
            return local;
        Vector3d w = pose.transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }

    // Bresenham in world x/z; y (and therefore ghost alpha) interpolates.
    private static void segment(List<Pixel> out, Vec3 from, Vec3 to)
    {
        // Tracing (0,0) to (3,1) gives dx 3, dz 1, error 2 and four pixels: (0,0), (1,0), (2,1),
        // (3,1). Each step moves x, z, or both, depending on the doubled error.
        int x = Mth.floor(from.x), z = Mth.floor(from.z);
        int x2 = Mth.floor(to.x), z2 = Mth.floor(to.z);
        int dx = Math.abs(x2 - x), dz = Math.abs(z2 - z);
        int sx = x < x2 ? 1 : -1, sz = z < z2 ? 1 : -1;
        int total = Math.max(dx, dz);
        int error = dx - dz;
        for (int step = 0; step <= total; step++)
        {
            // t runs from 0 to 1 across the steps. A one-pixel segment has total 0 and uses
            // from.y.
            double t = total == 0 ? 0 : (double) step / total;
            out.add(new Pixel(x, z, Mth.lerp(t, from.y, to.y)));
            int doubled = 2 * error;
            if (doubled > -dz)
            {
                error -= dz;
                x += sx;
            }
            if (doubled < dx)
            {
                error += dx;
                z += sz;
            }
        }
    }

    private static void draw(TrainMapRenderer map, List<Pixel> pixels)
    {
        if (pixels.isEmpty())
            return;
        int main = shifted(map.trackingTheme);

        // Dark outline first, only on pixels that are still empty and carry no track.
        LongOpenHashSet own = new LongOpenHashSet();
        // Track pixels are collected first so the outline pass can skip them even where they are
        // not painted yet.
        for (Pixel pixel : pixels)
            own.add(key(pixel.x(), pixel.z()));
        // Each track pixel's 3×3 neighbourhood is outlined, and outline only writes to empty map
        // pixels, so existing map content is never covered.
        for (Pixel pixel : pixels)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (!own.contains(key(pixel.x() + dx, pixel.z() + dz)))
                        outline(map, pixel.x() + dx, pixel.z() + dz);

        // Alpha follows height; a pixel only replaces one that is not more opaque.
        for (Pixel pixel : pixels)
        {
            int alpha = alphaOf(pixel.y());
            // Because alpha rises with height, a higher track replaces a lower one at the same
            // pixel, and equal heights overwrite.
            if (map.alphaAt(pixel.x(), pixel.z()) <= alpha)
                map.setPixel(pixel.x(), pixel.z(), FastColor.ABGR32.color(alpha, main));
        }
    }

    private static void outline(TrainMapRenderer map, int x, int z)
    {
        if (map.isEmpty(x, z))
            map.setPixel(x, z, OUTLINE);
    }

    private static long key(int x, int z)
    {
        // x goes in the high 32 bits and z in the low 32. Masking z stops a negative z, such as
        // -1, from sign-extending over the x bits.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    // One alpha step per 4 blocks above the build floor.
    private static int alphaOf(double y)
    {
        int minY = Minecraft.getInstance().level.getMinBuildHeight();
        // With a build floor of -64, y = 64 gives 32 + 128 / 4 = 64, and y = -64 gives 32. Very
        // high tracks clamp at 255.
        return Mth.clamp(32 + Mth.floor((y - minY) / 4.0), 0, 255);
    }

    private static int shifted(CClient.TrainMapTheme theme)
    {
        // Used for every theme except GREY and WHITE. These constants are read as ABGR by toHsv.
        int main = 0xFF7C57D4;
        if (theme == CClient.TrainMapTheme.GREY)
            main = 0xFFA8B5B5;
        else if (theme == CClient.TrainMapTheme.WHITE)
            main = 0xFFE8F9F9;

        float[] hsv = toHsv(main);
        boolean grey = hsv[1] < GREY_LIMIT;
        // The hue wraps through % 1. For example, 0.8 + 52/144 ≈ 1.161 becomes 0.161.
        return fromHsv(grey ? GREY_HUE : (hsv[0] + HUE_SHIFT) % 1, grey ? GREY_SATURATION : hsv[1], hsv[2]);
    }

    /** ABGR. */
    private static float[] toHsv(int abgr)
    {
        // In ABGR, red is the low byte and blue sits at bits 16–23.
        float r = (abgr & 0xFF) / 255f;
        float g = ((abgr >> 8) & 0xFF) / 255f;
        float b = ((abgr >> 16) & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0;
        if (delta > 0)
        {
            if (max == r)
                hue = (g - b) / delta % 6;
            else if (max == g)
                hue = (b - r) / delta + 2;
            else
                hue = (r - g) / delta + 4;
            // Dividing by 6 and adding 1 before % 1 maps negative sextants into [0, 1). A raw hue
            // of -1 becomes 1 - 1/6 ≈ 0.833.
            hue = (hue / 6 + 1) % 1;
        }
        // Saturation is 0 for black (max 0), which avoids dividing by zero.
        return new float[] {hue, max <= 0 ? 0 : delta / max, max};
    }

    /** HSV -> ABGR (Mth.hsvToRgb yields RGB). */
    private static int fromHsv(float hue, float saturation, float value)
    {
        int rgb = Mth.hsvToRgb(hue, saturation, value);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Red and blue swap places to turn Mth's packed RGB into ABGR, with full alpha.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }
}
