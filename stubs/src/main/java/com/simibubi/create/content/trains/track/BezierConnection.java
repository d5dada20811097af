// Stand-in for Create: com.simibubi.create.content.trains.track.BezierConnection.
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A curved track between two track blocks: a cubic bezier from starts.first leaving along axes.first to
 * starts.second arriving against axes.second; t runs from 0 at the first start to 1 at the second, in
 * proportion to the length travelled along the curve.
 */
public class BezierConnection {
    public Couple<BlockPos> bePositions;
    public Couple<Vec3> starts;
    public Couple<Vec3> axes;
    public Couple<Vec3> normals;
    public boolean primary;
    public boolean hasGirder;
    protected TrackMaterial trackMaterial;
    private static final int PIECES = 64;
    private double[] lengths;
    private AABB bounds;

    public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes, Couple<Vec3> normals,
                            boolean primary, boolean girder, TrackMaterial material) {
        this.bePositions = positions;
        this.starts = starts;
        this.axes = axes;
        this.normals = normals;
        this.primary = primary;
        this.hasGirder = girder;
        this.trackMaterial = material;
    }

    /** Reads a curve saved by write(localTo). */
    public BezierConnection(CompoundTag compound, BlockPos localTo) {
        this(Couple.create(NbtUtils.readBlockPos(compound, "From").orElse(BlockPos.ZERO).offset(localTo),
                NbtUtils.readBlockPos(compound, "To").orElse(BlockPos.ZERO).offset(localTo)),
            readVecs(compound.getList("Starts", Tag.TAG_DOUBLE), Vec3.atLowerCornerOf(localTo)),
            readVecs(compound.getList("Axes", Tag.TAG_DOUBLE), Vec3.ZERO),
            readVecs(compound.getList("Normals", Tag.TAG_DOUBLE), Vec3.ZERO),
            compound.getBoolean("Primary"), compound.getBoolean("Girder"),
            TrackMaterial.fromId(ResourceLocation.tryParse(compound.getString("Material"))));
    }

    private static Couple<Vec3> readVecs(ListTag list, Vec3 offset) {
        return Couple.create(new Vec3(list.getDouble(0), list.getDouble(1), list.getDouble(2)).add(offset),
            new Vec3(list.getDouble(3), list.getDouble(4), list.getDouble(5)).add(offset));
    }

    /** The same curve seen from its other end. */
    public BezierConnection secondary() {
        return new BezierConnection(bePositions.swap(), starts.swap(), axes.swap(), normals.swap(), !primary, hasGirder,
            trackMaterial);
    }

    public boolean isPrimary() {
        return primary;
    }

    public TrackMaterial getMaterial() {
        return trackMaterial;
    }

    /** Handle length: a circular arc's for the angle between the end axes, a third of the chord when straight. */
    private double handleLength() {
        Vec3 a = starts.getFirst();
        Vec3 b = starts.getSecond();
        double chord = a.distanceTo(b);
        Vec3 out = axes.getFirst().normalize();
        Vec3 in = axes.getSecond().normalize().scale(-1);
        double cos = Math.max(-1, Math.min(1, out.dot(in)));
        double angle = Math.acos(cos);
        if (angle < 1e-3)
            return chord / 3;
        double radius = chord / (2 * Math.sin(angle / 2));
        return 4 / 3.0 * Math.tan(angle / 4) * radius;
    }

    private Vec3[] controlPoints() {
        double h = handleLength();
        Vec3 p0 = starts.getFirst();
        Vec3 p3 = starts.getSecond();
        Vec3 p1 = p0.add(axes.getFirst().normalize().scale(h));
        Vec3 p2 = p3.add(axes.getSecond().normalize().scale(h));
        return new Vec3[] {p0, p1, p2, p3};
    }

    /** The point at the fraction t of the curve's length. */
    public Vec3 getPosition(double t) {
        return bezier(bezierT(t));
    }

    private Vec3 bezier(double s) {
        Vec3[] p = controlPoints();
        double u = 1 - s;
        return p[0].scale(u * u * u).add(p[1].scale(3 * u * u * s)).add(p[2].scale(3 * u * s * s)).add(p[3].scale(s * s * s));
    }

    private Vec3 derivative(double s) {
        Vec3[] p = controlPoints();
        double u = 1 - s;
        return p[1].subtract(p[0]).scale(3 * u * u).add(p[2].subtract(p[1]).scale(6 * u * s))
            .add(p[3].subtract(p[2]).scale(3 * s * s));
    }

    /** Unit tangent at the fraction t of the length, pointing from the first start toward the second. */
    public Vec3 getDirection(double t) {
        return derivative(bezierT(t)).normalize();
    }

    public Vec3 getNormal(double t) {
        return normals.getFirst().lerp(normals.getSecond(), Math.max(0, Math.min(1, t))).normalize();
    }

    /** Arc length, summed over fine straight pieces. */
    public double getLength() {
        return lengths()[PIECES];
    }

    /** Running arc length at the end of each of the PIECES equal-parameter pieces. */
    private double[] lengths() {
        if (lengths == null) {
            double[] sums = new double[PIECES + 1];
            Vec3 prev = bezier(0);
            for (int i = 1; i <= PIECES; i++) {
                Vec3 next = bezier((double) i / PIECES);
                sums[i] = sums[i - 1] + prev.distanceTo(next);
                prev = next;
            }
            lengths = sums;
        }
        return lengths;
    }

    /** The bezier parameter at the fraction t (clamped to 0..1) of the arc length. */
    private double bezierT(double t) {
        double[] sums = lengths();
        double target = Math.max(0, Math.min(1, t)) * sums[PIECES];
        int i = 0;
        while (i < PIECES - 1 && sums[i + 1] < target)
            i++;
        double piece = sums[i + 1] - sums[i];
        return (i + (piece <= 0 ? 0 : (target - sums[i]) / piece)) / PIECES;
    }

    /** Radius of the circle through the ends with the end directions; infinite when straight. */
    public double getRadius() {
        Vec3 out = axes.getFirst().normalize();
        Vec3 in = axes.getSecond().normalize().scale(-1);
        double angle = Math.acos(Math.max(-1, Math.min(1, out.dot(in))));
        if (angle < 1e-3)
            return Double.POSITIVE_INFINITY;
        return starts.getFirst().distanceTo(starts.getSecond()) / (2 * Math.sin(angle / 2));
    }

    /** The number of half-block pieces the curve is drawn and sampled in. */
    public int getSegmentCount() {
        return Math.max(1, (int) Math.round(getLength() * 2));
    }

    /** The parameter reached after moving the given distance along the curve from currentT. */
    public double incrementT(double currentT, double distance) {
        double length = getLength();
        return length <= 0 ? 1 : currentT + distance / length;
    }

    public AABB getBounds() {
        if (bounds == null) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            int n = getSegmentCount();
            for (int i = 0; i <= n; i++) {
                Vec3 v = getPosition((double) i / n);
                minX = Math.min(minX, v.x);
                minY = Math.min(minY, v.y);
                minZ = Math.min(minZ, v.z);
                maxX = Math.max(maxX, v.x);
                maxY = Math.max(maxY, v.y);
                maxZ = Math.max(maxZ, v.z);
            }
            bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(1);
        }
        return bounds;
    }

    /** Saves the curve with its block positions relative to localTo. */
    public CompoundTag write(BlockPos localTo) {
        CompoundTag tag = new CompoundTag();
        tag.put("From", NbtUtils.writeBlockPos(bePositions.getFirst().subtract(localTo)));
        tag.put("To", NbtUtils.writeBlockPos(bePositions.getSecond().subtract(localTo)));
        Vec3 offset = Vec3.atLowerCornerOf(localTo);
        tag.put("Starts", writeVecs(starts.getFirst().subtract(offset), starts.getSecond().subtract(offset)));
        tag.put("Axes", writeVecs(axes.getFirst(), axes.getSecond()));
        tag.put("Normals", writeVecs(normals.getFirst(), normals.getSecond()));
        tag.putBoolean("Primary", primary);
        tag.putBoolean("Girder", hasGirder);
        tag.putString("Material", trackMaterial.id.toString());
        return tag;
    }

    private static ListTag writeVecs(Vec3 a, Vec3 b) {
        ListTag list = new ListTag();
        for (Vec3 v : new Vec3[] {a, b}) {
            list.add(DoubleTag.valueOf(v.x));
            list.add(DoubleTag.valueOf(v.y));
            list.add(DoubleTag.valueOf(v.z));
        }
        return list;
    }
}
