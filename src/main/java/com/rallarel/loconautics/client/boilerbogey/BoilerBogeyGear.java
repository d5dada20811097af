/*
 * Turns a wheel angle into per-bone animation offsets for a bogey gear rig. variant picks the rig
 * for a wheel pair count from BoilerBogeyGearData. sample maps the angle onto the keyframe
 * timeline and has channel interpolate each bone's position and rotation keys into a caller-owned
 * Sample. Both renderers call variant, then sample, then read the Sample together with the rig's
 * chains.
 */
package com.rallarel.loconautics.client.boilerbogey;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BoilerBogeyGear {
    /**
     * Clamps out-of-range counts to the nearest table entry: with five entries, 7 gives index 4
     * and -2 gives index 0.
     */
    public static BoilerBogeyGearVariant variant(int pairs) {
        return BoilerBogeyGearData.BY_PAIRS[Math.max(0, Math.min(BoilerBogeyGearData.BY_PAIRS.length - 1, pairs))];
    }

    public static void sample(BoilerBogeyGearVariant gear, float wheelDeg, Sample out) {
        // Java's % keeps the sign, so -90 stays -90 here and becomes 270 after the correction; 90
        // degrees with LENGTH 2.4 gives time 0.6.
        double wheel = wheelDeg % 360.0;
        if (wheel < 0.0) {
            wheel += 360.0;
        }
        // one full wheel turn maps onto the whole animation length
        double time = BoilerBogeyGearData.LENGTH * wheel / 360.0;
        double[] v = new double[3];
        // Each bone is zeroed first, so a bone without a channel reads as no offset and no turn
        // rather than a value left by an earlier call; bones must not exceed MAX_BONES.
        for (int i = 0; i < gear.bones; i++) {
            out.x[i] = 0f;
            out.y[i] = 0f;
            out.z[i] = 0f;
            out.turn[i] = 0f;
            if (gear.posTime[i] != null) {
                channel(gear.posTime[i], gear.posValue[i], gear.posSmooth[i], time, v);
                out.x[i] = (float) v[0];
                out.y[i] = (float) v[1];
                out.z[i] = (float) v[2];
            }
            if (gear.rotTime[i] != null) {
                channel(gear.rotTime[i], gear.rotValue[i], gear.rotSmooth[i], time, v);
                // Rotation keys are packed three per key like positions, but only the first
                // component is used as the turn.
                out.turn[i] = (float) v[0];
            }
        }
    }

    private static void channel(float[] t, float[] v, int[] sm, double time, double[] out) {
        int n = t.length;
        int before = -1;
        for (int i = 0; i < n && t[i] <= time; i++) {
            before = i;
        }
        if (before < 0) {
            copy(v, 0, out);
            return;
        }
        if (before == n - 1) {
            copy(v, before, out);
            return;
        }
        int after = before + 1;
        double fraction = (time - t[before]) / (t[after] - t[before]);
        if (sm[before] == 0 && sm[after] == 0) {
            for (int i = 0; i < 3; i++) {
                double p0 = v[before * 3 + i];
                out[i] = p0 + (v[after * 3 + i] - p0) * fraction;
            }
            return;
        }
        // smooth keys: Catmull-Rom spline over the neighbouring keyframes
        int bb = before > 0 ? before - 1 : (n >= 3 ? n - 2 : -1);
        int aa = after + 1 < n ? after + 1 : (n >= 3 ? 1 : -1);
        for (int i = 0; i < 3; i++) {
            double[] p = new double[4];
            int len = 0;
            if (bb >= 0) {
                p[len++] = v[bb * 3 + i];
            }
            p[len++] = v[before * 3 + i];
            p[len++] = v[after * 3 + i];
            if (aa >= 0) {
                p[len++] = v[aa * 3 + i];
            }
            // Adding one when bb exists makes segment point at the before value in p in both
            // layouts, so p1 is always v[before]; a missing end falls back to p1 or to the last
            // entry, giving a one-sided tangent.
            double local = fraction + (bb >= 0 ? 1 : 0);
            int segment = (int) Math.floor(local);
            double u = local - segment;
            double p0 = p[segment == 0 ? segment : segment - 1];
            double p1 = p[segment];
            double p2 = p[segment > len - 2 ? len - 1 : segment + 1];
            double p3 = p[segment > len - 3 ? len - 1 : segment + 2];
            double m0 = 0.5 * (p2 - p0);
            double m1 = 0.5 * (p3 - p1);
            double u2 = u * u;
            double u3 = u * u2;
            // Hermite cubic whose tangents are half the neighbour differences; with p0=p1=0,
            // p2=p3=10 and u=0.5 both tangents are 5 and the result is 5.
            out[i] = (2.0 * p1 - 2.0 * p2 + m0 + m1) * u3
                    + (-3.0 * p1 + 3.0 * p2 - 2.0 * m0 - m1) * u2
                    + m0 * u
                    + p1;
        }
    }

    private static void copy(float[] v, int index, double[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = v[index * 3 + i];
        }
    }

    private BoilerBogeyGear() {
    }

    /**
     * Per-bone output filled by sample; turn is in degrees about X, as the renderers apply it.
     */
    public static final class Sample {
        public final float[] x = new float[BoilerBogeyGearData.MAX_BONES];
        public final float[] y = new float[BoilerBogeyGearData.MAX_BONES];
        public final float[] z = new float[BoilerBogeyGearData.MAX_BONES];
        public final float[] turn = new float[BoilerBogeyGearData.MAX_BONES];
    }
}
