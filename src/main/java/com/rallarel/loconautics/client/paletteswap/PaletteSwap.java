package com.rallarel.loconautics.client.paletteswap;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * paints the shades of one color ramp in a texture over with another ramp.
 */
@OnlyIn(Dist.CLIENT)
public final class PaletteSwap {

    /**
     * degrees on the 0 to 360 hue circle
     */
    public static final double HUE_TOLERANCE = 20.0;
    /**
     * hsv saturation on a 0 to 1 scale, below this a shade counts as grey
     */
    public static final double MIN_SATURATION = 0.15;

    /**
     * the tuning knobs: keep is how much of each shade's own value survives, sat scales the target saturation,
     * gamma bends where the shades land on the target ramp.
     */
    public record Knobs(double keep, double sat, double gamma) {
        /**
         * keep 0.8 makes a shade's value 80% its own recentred value and 20% the target ramp's
         * value
         */
        public static final Knobs DEFAULT = new Knobs(0.8, 1.0, 1.0);
    }

    private PaletteSwap() {}

    /**
     * each shade must be at least as bright as the one before, equal is allowed, so
     * [[0,0,0],[0,0,0]] passes
     */
    public static boolean validRamp(int[][] ramp) {
        if (ramp.length < 2) {
            return false;
        }
        for (int i = 1; i < ramp.length; i++) {
            if (brightness(ramp[i]) < brightness(ramp[i - 1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * returns a new image the caller owns, source is only read, each ignore entry must hold four
     * ints, x y width height
     */
    public static NativeImage recolor(NativeImage source, int[][] fromRamp, int[][] toRamp, Knobs knobs, List<List<Integer>> ignore) {
        List<Integer> shades = findShades(source, fromRamp, ignore);
        Map<Integer, Integer> swap = shadeMap(shades, toRamp, knobs);

        NativeImage out = new NativeImage(NativeImage.Format.RGBA, source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int abgr = source.getPixelRGBA(x, y);
                // alpha is kept as is
                Integer shade = ignored(ignore, x, y) ? null : swap.get(rgb(abgr));
                // bgr turns the 0xRRGGBB result back into the image's abgr order under the kept
                // alpha byte
                out.setPixelRGBA(x, y, (shade == null ? abgr : (abgr & 0xFF000000) | bgr(shade)));
            }
        }
        return out;
    }

    /**
     * every rgb in the source that reads as one of {@code fromRamp}'s colors. found by hue, not by brightness, so a
     * light and a dark shade of the same color count alike. a pixel that is not saturated enough is never matched,
     * unless the ramp itself is all grey. ignored areas and fully transparent pixels are skipped. sorted dark to light.
     */
    static List<Integer> findShades(NativeImage image, int[][] fromRamp, List<List<Integer>> ignore) {
        List<Double> hues = rampHues(fromRamp);
        Set<Integer> shades = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int abgr = image.getPixelRGBA(x, y);
                // alpha zero pixels are skipped, their rgb says nothing visible
                if (!ignored(ignore, x, y) && ((abgr >>> 24) != 0) && belongsToRamp(channels(rgb(abgr)), hues)) {
                    shades.add(rgb(abgr));
                }
            }
        }
        List<Integer> sorted = new ArrayList<>(shades);
        sorted.sort((a, b) -> Double.compare(brightness(channels(a)), brightness(channels(b))));
        return sorted;
    }

    private static boolean ignored(List<List<Integer>> ignore, int x, int y) {
        for (List<Integer> rect : ignore) {
            // right and bottom edges are exclusive, [2,3,4,1] covers x 2 to 5 on row 3 only
            if (x >= rect.get(0) && y >= rect.get(1) && x < rect.get(0) + rect.get(2) && y < rect.get(1) + rect.get(3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * maps each source shade to a new color. its place between the darkest and the lightest found shade picks a spot
     * on the new ramp, hue and saturation come from there, and keep decides how much of the shade's own value,
     * recentred on the middle of the new ramp, survives.
     */
    static Map<Integer, Integer> shadeMap(List<Integer> shades, int[][] toRamp, Knobs knobs) {
        Map<Integer, Integer> out = new HashMap<>();
        if (shades.isEmpty()) {
            return out;
        }

        double[] positions = rampPositions(shades);

        // the value range of the found shades
        double[] values = new double[shades.size()];
        double bottom = Double.MAX_VALUE;
        // not Double.MIN_VALUE, that is the smallest positive double, not the most negative
        double top = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            values[i] = hsv(channels(shades.get(i)))[2];
            bottom = Math.min(bottom, values[i]);
            top = Math.max(top, values[i]);
        }
        // value midpoint of the new ramp's darkest and lightest shade, which the old values are
        // recentred on
        double from = (hsv(toRamp[0])[2] + hsv(toRamp[toRamp.length - 1])[2]) / 2.0;
        double center = (bottom + top) / 2.0;

        // the shades' own value swing is moved onto the middle of the new ramp and scaled down so it stays in 0 to 1
        double fit = fit(top - bottom, from);

        for (int i = 0; i < values.length; i++) {
            // positions are 0 to 1, so gamma above one pulls shades darker, 0.5 with gamma 2
            // samples at 0.25
            double[] target = hsv(sample(toRamp, Math.pow(positions[i], knobs.gamma())));
            double grain = from + (values[i] - center) * fit;
            // keep 1 uses only the shade's own value, keep 0 only the target's, the result is
            // clamped to 0 to 1
            double value = Math.min(1.0, Math.max(0.0, target[2] + ((grain - target[2]) * knobs.keep())));
            // sat above one could push saturation past one, hence the clamp
            double[] rgb = hsvToRgb(target[0], Math.min(1.0, target[1] * knobs.sat()), value);
            out.put(shades.get(i), pack((int) Math.rint(rgb[0] * 255), (int) Math.rint(rgb[1] * 255),
                    (int) Math.rint(rgb[2] * 255)));
        }
        return out;
    }

    /**
     * the scale that fits a value span around center inside 0 to 1, never above one. an empty span scales by one.
     */
    private static double fit(double range, double center) {
        // one shade, or shades of equal value, have no swing to scale
        if (range <= 0.0) {
            return 1.0;
        }
        // a span of 0.6 around 0.5 gives min(1, 1.67) = 1, around 0.8 gives 2 * 0.2 / 0.6 = 0.67
        return Math.min(1.0, 2.0 * Math.min(center, 1.0 - center) / range);
    }

    /**
     * where in the new ramp each source shade sits, by how bright it is measured against the darkest and the lightest
     * found shade, the list is sorted so those are the first and the last. falls back to an even spread when those
     * are less than one brightness step apart, a lone shade sits in the middle.
     */
    private static double[] rampPositions(List<Integer> shades) {
        double[] positions = new double[shades.size()];
        // avoids dividing by zero when there is only one shade
        if (shades.size() == 1) {
            positions[0] = 0.5;
            return positions;
        }
        double darkest = brightness(channels(shades.get(0)));
        double lightest = brightness(channels(shades.get(shades.size() - 1)));
        for (int i = 0; i < positions.length; i++) {
            // with three shades the even spread is 0, 0.5 and 1
            positions[i] = lightest - darkest < 1.0
                    ? (double) i / (positions.length - 1)
                    : (brightness(channels(shades.get(i))) - darkest) / (lightest - darkest);
        }
        return positions;
    }

    private static int[] sample(int[][] ramp, double position) {
        // a three-shade ramp at 0.75 gives spot 1.5, blending shades 1 and 2 half and half, at 1.0
        // high is clamped to the last shade
        double spot = position * (ramp.length - 1);
        int low = (int) spot;
        int high = Math.min(low + 1, ramp.length - 1);
        double blend = spot - low;
        int[] out = new int[3];
        for (int c = 0; c < 3; c++) {
            out[c] = (int) Math.rint(ramp[low][c] + (ramp[high][c] - ramp[low][c]) * blend);
        }
        return out;
    }

    /**
     * hues of the ramp's colorful shades, the near grey ones have no hue worth matching. a ramp that is all grey is
     * colorless itself, so anything grey-ish then counts.
     */
    private static List<Double> rampHues(int[][] ramp) {
        List<Double> hues = new ArrayList<>();
        for (int[] shade : ramp) {
            double[] hsv = hsv(shade);
            if (hsv[1] >= MIN_SATURATION) {
                hues.add(hsv[0] * 360.0);
            }
        }
        return hues;
    }

    private static boolean belongsToRamp(int[] pixel, List<Double> hues) {
        double[] hsv = hsv(pixel);
        // no colorful shade in the ramp, so only greyish pixels match
        if (hues.isEmpty()) {
            return hsv[1] < MIN_SATURATION;
        }
        if (hsv[1] < MIN_SATURATION) {
            return false;
        }
        for (double reference : hues) {
            // measured around the circle, 350 against 10 degrees is 20 apart and still matches
            double distance = Math.abs(hsv[0] * 360.0 - reference) % 360.0;
            if (Math.min(distance, 360.0 - distance) <= HUE_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    private static double brightness(int[] c) {
        // the Rec. 601 luma weights on 0 to 255 channels
        return c[0] * 0.299 + c[1] * 0.587 + c[2] * 0.114;
    }

    /** rgb to hsv in 0 to 1, hue, saturation, value. */
    private static double[] hsv(int[] c) {
        double r = c[0] / 255.0;
        double g = c[1] / 255.0;
        double b = c[2] / 255.0;
        double high = Math.max(r, Math.max(g, b));
        double low = Math.min(r, Math.min(g, b));
        // a grey has no hue, it gets hue 0 and saturation 0
        if (low == high) {
            return new double[]{0.0, 0.0, high};
        }
        double range = high - low;
        double dr = (high - r) / range;
        double dg = (high - g) / range;
        double db = (high - b) / range;
        double hue;
        if (r == high) {
            hue = db - dg;
        } else if (g == high) {
            hue = 2.0 + dr - db;
        } else {
            hue = 4.0 + dg - dr;
        }
        // the red sector can give a negative hue, which is wrapped into 0 to 1
        hue = (hue / 6.0) % 1.0;
        if (hue < 0.0) {
            hue++;
        }
        // high is above zero here, low equal to high was handled above
        return new double[]{hue, range / high, high};
    }

    /** hsv to rgb, everything in 0 to 1 and back. */
    private static double[] hsvToRgb(double h, double s, double v) {
        if (s == 0.0) {
            return new double[]{v, v, v};
        }
        // h of exactly 1.0 gives sector 6, the % 6 below wraps it to 0
        int sector = (int) (h * 6.0);
        double fraction = (h * 6.0) - sector;
        double p = v * (1.0 - s);
        double q = v * (1.0 - (s * fraction));
        double t = v * (1.0 - (s * (1.0 - fraction)));
        return switch (sector % 6) {
            case 0 -> new double[]{v, t, p};
            case 1 -> new double[]{q, v, p};
            case 2 -> new double[]{p, v, t};
            case 3 -> new double[]{p, q, v};
            case 4 -> new double[]{t, p, v};
            default -> new double[]{v, p, q};
        };
    }

    /**
     * getPixelRGBA packs red in the low byte, this gives 0xRRGGBB
     */
    private static int rgb(int abgr) {
        return pack((abgr) & 0xFF, (abgr >> 8) & 0xFF, (abgr >> 16) & 0xFF);
    }

    private static int bgr(int rgb) {
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    private static int pack(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    private static int[] channels(int rgb) {
        return new int[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
    }
}
