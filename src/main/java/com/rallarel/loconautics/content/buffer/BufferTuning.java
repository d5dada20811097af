package com.rallarel.loconautics.content.buffer;

/** Constants of the buffer contact. */
public final class BufferTuning {
    /** Spring frequency within the soft stroke. */
    public static final double SOFT_FREQUENCY = 14.0;
    /** Spring frequency for depth above {@link #SOFT_STROKE}. */
    public static final double HARD_FREQUENCY = 40.0;
    /** Damping ratio of the buffer spring. */
    public static final double DAMPING_RATIO = 1.2;
    /** Depth up to which the soft frequency applies. */
    public static final double SOFT_STROKE = 0.5;
    /** Cap on the separating speed after contact. */
    public static final double MAX_REBOUND = 0.30;
    public static final double WATCH_REACH = 1.5;
    public static final double MAX_PENETRATION = 1.0;
    public static final double MAX_LATERAL = 0.6;
    /**
     * A dot product lies in [−1, 1]; −0.7 is the cosine of about 134°.
     */
    public static final double OPPOSED_DOT = -0.7;
    public static final int SCAN_INTERVAL = 2;
    public static final int CONTACT_MISSES = 5;
    public static final double ATTACK = 0.5;
    public static final double RELEASE = 0.12;
    /**
     * 10/16 = 0.625 of a block.
     */
    public static final double HEAD_HEIGHT = 10.0 / 16.0;
    /**
     * 1/64 = 0.015625, exact in binary floating point.
     */
    public static final double COMPRESSION_STEP = 1.0 / 64.0;
    public static final float DISPLAY_LERP = 0.35f;

    private BufferTuning() {
    }
}
