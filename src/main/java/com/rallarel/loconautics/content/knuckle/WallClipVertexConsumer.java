package com.rallarel.loconautics.content.knuckle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A quad-clipping {@link VertexConsumer}. Every quad fed in is clipped against a plane, and the part on the plane's
 * outward side discarded, before it is forwarded to the wrapped consumer.
 *
 * <p>The plane is the (outward-facing) front of a wall. Vertices are buffered until a quad is complete, which is when
 * the fourth vertex receives its normal, so quads reach the target whole, clipped or not. No triangulation is assumed:
 * a clipped polygon is re-emitted as a fan of quads, each a triangle with its last corner doubled.
 *
 * <p>Position, colour, texture and normal are interpolated at the cut; overlay and light are taken from the nearer
 * corner.
 */
@OnlyIn(Dist.CLIENT)
public final class WallClipVertexConsumer implements VertexConsumer {
    /**
     * Corners whose signed distance is at most this count as kept, so corners lying on the plane
     * within float rounding are not cut off.
     */
    private static final float KEEP_EPSILON = 1.0e-4F;

    /**
     * One buffered corner. side is its signed distance to the plane: positive means outward, which
     * is discarded.
     */
    private static final class Vert {
        float x, y, z;
        float u, v;
        float nx, ny, nz;
        float side;
        int r, g, b, a;
        int overlayU, overlayV;
        int lightU, lightV;

        /**
         * t = 0 yields from and t = 1 yields to. Colour is rounded back to int. Overlay and light
         * are not interpolated: with t = 0.25 they come from from, with t = 0.75 from to.
         */
        void lerp(Vert from, Vert to, float t) {
            x = Mth.lerp(t, from.x, to.x);
            y = Mth.lerp(t, from.y, to.y);
            z = Mth.lerp(t, from.z, to.z);
            u = Mth.lerp(t, from.u, to.u);
            v = Mth.lerp(t, from.v, to.v);
            nx = Mth.lerp(t, from.nx, to.nx);
            ny = Mth.lerp(t, from.ny, to.ny);
            nz = Mth.lerp(t, from.nz, to.nz);
            r = Math.round(Mth.lerp(t, from.r, to.r));
            g = Math.round(Mth.lerp(t, from.g, to.g));
            b = Math.round(Mth.lerp(t, from.b, to.b));
            a = Math.round(Mth.lerp(t, from.a, to.a));
            Vert lit = t < 0.5F ? from : to;
            overlayU = lit.overlayU;
            overlayV = lit.overlayV;
            lightU = lit.lightU;
            lightV = lit.lightV;
        }
    }

    private final Vert[] quad = { new Vert(), new Vert(), new Vert(), new Vert() };
    /**
     * Each of the four edges yields at most one crossing, so four slots always suffice.
     */
    private final Vert[] cuts = { new Vert(), new Vert(), new Vert(), new Vert() };
    /**
     * Worst case is four kept corners plus four crossings, so eight slots.
     */
    private final Vert[] polygon = new Vert[8];
    private final Vector3f planeNormal = new Vector3f();
    private VertexConsumer target;
    private float planeOffset;
    private int filled;

    /**
     * @param base      the pose the vertices arrive in; the plane is transformed into this space so vertex clipping
     *                  runs in one consistent frame
     * @param pointX    any point on the wall's plane, before {@code base} is applied
     * @param outwardX  the wall's outward-facing normal, before {@code base} is applied (need not be unit length)
     */
    public void begin(VertexConsumer target, Matrix4f base, float pointX, float pointY, float pointZ,
        float outwardX, float outwardY, float outwardZ) {
        this.target = target;
        this.filled = 0;
        // transformDirection ignores translation. Normalizing makes side a true distance, so
        // KEEP_EPSILON is a length in pose units.
        base.transformDirection(outwardX, outwardY, outwardZ, planeNormal).normalize();
        Vector3f point = base.transformPosition(pointX, pointY, pointZ, new Vector3f());
        // With this offset, n·v + planeOffset is zero on the plane and positive on the outward
        // side.
        planeOffset = -planeNormal.dot(point);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Every attribute is written into slot filled. Only setNormal advances the slot, so it
        // must be the last call for each vertex.
        Vert vertex = quad[filled];
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        Vert vertex = quad[filled];
        vertex.r = r;
        vertex.g = g;
        vertex.b = b;
        vertex.a = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        quad[filled].u = u;
        quad[filled].v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        quad[filled].overlayU = u;
        quad[filled].overlayV = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        quad[filled].lightU = u;
        quad[filled].lightV = v;
        return this;
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    public VertexConsumer setNormal(float x, float y, float z) {
        Vert vertex = quad[filled];
        vertex.nx = x;
        vertex.ny = y;
        vertex.nz = z;
        if (++filled == 4) {
            // Reset before clipping, so the next incoming vertex starts a new quad.
            filled = 0;
            clipQuad();
        }
        return this;
    }

    /** Clips the buffered quad, then emits its kept fragment (none, the quad, or its clipped polygon). */
    private void clipQuad() {
        int kept = 0;
        for (Vert vertex : quad) {
            vertex.side = planeNormal.x * vertex.x + planeNormal.y * vertex.y + planeNormal.z * vertex.z + planeOffset;
            if (vertex.side <= KEEP_EPSILON) {
                kept++;
            }
        }

        // Fully kept quads pass through unchanged, without being fanned.
        if (kept == 4) {
            emit(quad[0], quad[1], quad[2], quad[3]);
            return;
        }
        // Fully outward quads are dropped.
        if (kept == 0) {
            return;
        }

        int count = 0;
        int cut = 0;
        // Walks the edges in order: a kept start corner is copied, and an edge changing sides adds
        // its crossing. The winding of the quad is preserved.
        for (int i = 0; i < 4; i++) {
            Vert start = quad[i];
            Vert end = quad[(i + 1) % 4];
            boolean startKept = start.side <= KEEP_EPSILON;
            if (startKept) {
                polygon[count++] = start;
            }
            if (startKept != end.side <= KEEP_EPSILON) {
                Vert crossing = cuts[cut++];
                // t is where side reaches zero, e.g. sides -1 and 3 give t = 0.25. Because keeping
                // uses the epsilon, a kept start at 0.00005 and an end at 0.0002 give t below 0,
                // hence the clamp.
                crossing.lerp(start, end, Mth.clamp(start.side / (start.side - end.side), 0.0F, 1.0F));
                polygon[count++] = crossing;
            }
        }

        // Re-emit the clipped polygon as a fan of quads, each a triangle with its last corner doubled.
        for (int i = 1; i + 1 < count; i++) {
            // n polygon corners give n - 2 quads: one kept corner gives 3 corners and 1 quad,
            // three kept corners give 5 corners and 3 quads.
            emit(polygon[0], polygon[i], polygon[i + 1], polygon[i + 1]);
        }
    }

    /**
     * Corners are emitted in the given order so the winding survives.
     */
    private void emit(Vert a, Vert b, Vert c, Vert d) {
        emitCorner(a);
        emitCorner(b);
        emitCorner(c);
        emitCorner(d);
    }

    private void emitCorner(Vert vertex) {
        // Uses the same call order this class expects, with setNormal last.
        target.addVertex(vertex.x, vertex.y, vertex.z)
            .setColor(vertex.r, vertex.g, vertex.b, vertex.a)
            .setUv(vertex.u, vertex.v)
            .setUv1(vertex.overlayU, vertex.overlayV)
            .setUv2(vertex.lightU, vertex.lightV)
            .setNormal(vertex.nx, vertex.ny, vertex.nz);
    }
}
