package com.rallarel.loconautics.content.controls.panel;

/**
 * The panel lid's swing as fixed keyframe curves for opening and closing, sampled with linear,
 * Catmull-Rom or bezier interpolation.
 */
public final class PanelGlassLid {

    /** How much faster than real time the curves are played. */
    public static final float SPEED = 2.0F;

    /** Distance in time from a key to its bezier handle. */
    private static final float BEZIER_HANDLE = 0.1F;
    /** Bisection steps used to find the bezier parameter for a given time. */
    private static final int BEZIER_STEPS = 16;

    private enum Kind {LINEAR, CATMULL, BEZIER}

    private record Key(float time, float value, Kind kind) {
    }

    /**
     * Opens linearly from 0 to 100 over 0.5 curve time and then holds. At SPEED 2 it is fully open
     * after 0.25 seconds.
     */
    private static final Key[] OPEN = {
            new Key(0.00F, 0, Kind.LINEAR),
            new Key(0.50F, 100, Kind.LINEAR),
            new Key(0.75F, 100, Kind.CATMULL),
    };
    /**
     * Holds open until 0.25, eases to 15 by 0.75, then settles to 0 at 1.0. At SPEED 2 it is shut
     * after 0.5 seconds.
     */
    private static final Key[] CLOSE = {
            new Key(0.00F, 100, Kind.CATMULL),
            new Key(0.25F, 100, Kind.BEZIER),
            new Key(0.75F, 15, Kind.BEZIER),
            new Key(1.00F, 0, Kind.CATMULL),
    };

    private PanelGlassLid() {
    }

    /**
     * The lid's angle in degrees; {@code 0} keeps it shut, {@code 100} opens it.
     *
     * @param time seconds into the animation
     */
    public static float angle(boolean opening, float time) {
        // Time is scaled before sampling. Times outside the key range clamp to the first or last
        // value.
        return sample(opening ? OPEN : CLOSE, time * SPEED);
    }

    /**
     * Keys must be non-empty, sorted by time, and have distinct times, because t divides by the
     * gap between neighbouring keys.
     */
    private static float sample(Key[] keys, float time) {
        if (time <= keys[0].time)
            return keys[0].value;
        Key last = keys[keys.length - 1];
        if (time >= last.time)
            return last.value;

        int i = 0;
        // This stops before the last key because time is already below last.time.
        while (keys[i + 1].time <= time)
            i++;
        Key a = keys[i];
        Key b = keys[i + 1];
        float t = (time - a.time) / (b.time - a.time);

        // Catmull-Rom wins whenever either end of the segment is a Catmull key. Bezier applies
        // only between non-Catmull keys.
        if (a.kind == Kind.CATMULL || b.kind == Kind.CATMULL) {
            // outer points fall back to the segment's own ends at the start and end of the list
            float before = i > 0 ? keys[i - 1].value : a.value;
            float after = i + 2 < keys.length ? keys[i + 2].value : b.value;
            return catmull(before, a.value, b.value, after, t);
        }
        if (a.kind == Kind.BEZIER || b.kind == Kind.BEZIER)
            return bezier(a, b, time);
        return a.value + (b.value - a.value) * t;
    }

    /** Uniform Catmull-Rom interpolation at the supplied normalised time. */
    private static float catmull(float preceding, float from, float to, float following, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * (2 * from
                + (to - preceding) * t
                + (2 * preceding - 5 * from + 4 * to - following) * t2
                + (3 * from - preceding - 3 * to + following) * t3);
    }

    /**
     * Bezier segment between two keys. The curve's time component is inverted by bisection to find
     * the parameter for {@code time}, which then gives the value.
     */
    private static float bezier(Key a, Key b, float time) {
        float fromTime = a.time;
        // The handles sit 0.1 inside each key. A segment longer than 0.2 keeps their times in
        // order, so the time curve rises and bisection finds one parameter.
        float fromHandle = a.time + BEZIER_HANDLE;
        float toHandle = b.time - BEZIER_HANDLE;
        float toTime = b.time;

        float lo = 0;
        float hi = 1;
        // Sixteen halvings narrow the parameter to 1/65536 of the range.
        for (int i = 0; i < BEZIER_STEPS; i++) {
            float s = (lo + hi) * 0.5F;
            if (cubic(fromTime, fromHandle, toHandle, toTime, s) < time)
                lo = s;
            else
                hi = s;
        }
        float s = (lo + hi) * 0.5F;

        // flat value handles: the curve eases out of and into both keys
        return cubic(a.value, a.value, b.value, b.value, s);
    }

    private static float cubic(float p0, float p1, float p2, float p3, float s) {
        float inv = 1 - s;
        return inv * inv * inv * p0
                + 3 * inv * inv * s * p1
                + 3 * inv * s * s * p2
                + s * s * s * p3;
    }
}
