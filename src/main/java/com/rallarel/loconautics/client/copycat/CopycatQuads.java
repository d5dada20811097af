package com.rallarel.loconautics.client.copycat;

import com.simibubi.create.foundation.model.BakedModelHelper;
import com.simibubi.create.foundation.model.BakedQuadHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Copycat-style texturing: a chosen "material" block's quads are cropped down to a sub-box of the block and
 * re-emitted, with their UVs remapped to the sub-region.
 */
public final class CopycatQuads {

    /** Depth axis value meaning no axis is treated as depth, so every axis is split around the shape's middle. */
    public static final int ALL_AXES = -1;

    /** The unit cube, the full-block box passed along with every crop. */
    private static final AABB CUBE = new AABB(0, 0, 0, 1, 1, 1);

    private CopycatQuads() {
    }

    /** The block a copycat takes on from its material item, or {@code coal_block} for non-block items. */
    public static BlockState materialOf(ItemStack stack) {
        return stack.getItem() instanceof BlockItem bi ? bi.getBlock().defaultBlockState() : Blocks.COAL_BLOCK.defaultBlockState();
    }

    /** The donor block's baked model, as the block renderer provides it for the material block. */
    public static BakedModel donorModel(BlockState material) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(material);
    }

    /** Emits the donor's quads for every face, cropped to {@code box}. */
    public static void crop(List<BakedQuad> out, BlockState material, RandomSource rand, RenderType renderType, AABB box) {
        BakedModel donor = donorModel(material);
        // A null face asks the donor for its quads that carry no cull face; the loop below adds
        // those tied to each of the six sides, so every quad is cropped once.
        cropQuads(out, donor.getQuads(material, null, rand, ModelData.EMPTY, renderType), box, ALL_AXES, CUBE);
        for (Direction face : Direction.values()) {
            cropQuads(out, donor.getQuads(material, face, rand, ModelData.EMPTY, renderType), box, ALL_AXES, CUBE);
        }
    }

    /**
     * Crops a donor quad layer to every corner-oriented piece of {@code box} (see {@link CopycatQuads#split}).
     *
     * @param out       the list the cropped quads are appended to
     * @param template  the donor quads of a single face
     * @param box       the region to texture
     * @param depthAxis the axis index (0 = x, 1 = y, 2 = z) split as depth, or {@link #ALL_AXES} for none
     * @param shape     the bounds whose middle the non-depth axes are split at
     */
    public static void cropQuads(List<BakedQuad> out, List<BakedQuad> template, AABB box, int depthAxis, AABB shape) {
        for (Piece piece : split(box, depthAxis, shape)) {
            AABB source = corner(piece);
            AABB target = piece.box();
            // Moves the source sub-box onto the target. For example, a low piece spanning x 0.25
            // to 0.5 crops the donor's x 0 to 0.25 and is shifted by +0.25.
            Vec3 offset = new Vec3(target.minX - source.minX, target.minY - source.minY, target.minZ - source.minZ);
            for (BakedQuad quad : template) {
                out.add(BakedQuadHelper.cloneWithCustomGeometry(quad,
                        BakedModelHelper.cropAndMove(quad.getVertices(), quad.getSprite(), source, offset)));
            }
        }
    }

    /** A sub-box of the cropped region, and per axis whether it takes its texture from the donor's high side. */
    private record Piece(AABB box, boolean[] high) {
    }

    /** The source sub-box of a piece, placed against the donor's low or high side on each axis. */
    private static AABB corner(Piece piece) {
        AABB box = piece.box();
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            double size = max[axis] - min[axis];
            // The piece keeps its size but is pinned to the donor's edge. A size of 0.25 gives
            // 0.75 to 1 when high and 0 to 0.25 when low.
            min[axis] = piece.high()[axis] ? 1 - size : 0;
            max[axis] = piece.high()[axis] ? 1 : size;
        }
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /** Splits {@code box} into up to eight cuboid pieces, at most two per axis. The depth axis is split at the block's
     * middle, every other axis at the middle of {@code shape}. */
    private static List<Piece> split(AABB box, int depthAxis, AABB shape) {
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] shapeMin = {shape.minX, shape.minY, shape.minZ};
        double[] shapeMax = {shape.maxX, shape.maxY, shape.maxZ};

        // One span list per axis; each span is {min, max, flag}, where a flag of 1 means high.
        List<List<double[]>> spans = new ArrayList<>(3);
        for (int axis = 0; axis < 3; axis++) {
            spans.add(axis == depthAxis
                    ? depthSpans(min[axis], max[axis])
                    : spans(min[axis], max[axis], (shapeMin[axis] + shapeMax[axis]) / 2));
        }

        // At most two spans per axis, so at most 2 × 2 × 2 = 8 pieces.
        List<Piece> pieces = new ArrayList<>(8);
        for (double[] x : spans.get(0)) {
            for (double[] y : spans.get(1)) {
                for (double[] z : spans.get(2)) {
                    pieces.add(new Piece(new AABB(x[0], y[0], z[0], x[1], y[1], z[1]),
                            new boolean[]{x[2] > 0, y[2] > 0, z[2] > 0}));
                }
            }
        }
        return pieces;
    }

    /** Splits {@code [min, max]} at {@code mid} when it straddles it and isn't the full block; the third value is the
     * high flag. */
    private static List<double[]> spans(double min, double max, double mid) {
        // A full 0 to 1 span is never split, so a whole block keeps one piece. For example, 0.25
        // to 0.75 with mid 0.5 gives a low half 0.25 to 0.5 and a high half 0.5 to 0.75.
        if (min < mid && max > mid && (min > 0 || max < 1)) {
            return List.of(new double[]{min, mid, 0}, new double[]{mid, max, 1});
        }
        // An unsplit span is high when its centre is at or above mid. For example, 0.5 to 1 with
        // mid 0.5 gives 1.5 >= 1, so it is high.
        return List.of(new double[]{min, max, min + max >= 2 * mid ? 1 : 0});
    }

    /** Depth spans: {@code [min, max]} split at the block's middle, interior spans taking the opposite high flag. */
    private static List<double[]> depthSpans(double min, double max) {
        List<double[]> spans = min < .5 && max > .5 && (min > 0 || max < 1) ? List.of(new double[]{min, .5}, new double[]{.5, max}) : List.of(new double[]{min, max});
        List<double[]> result = new ArrayList<>(spans.size());
        for (double[] span : spans) {
            // Interior means the span touches neither block face.
            boolean interior = span[0] > 0 && span[1] < 1;
            // An edge span follows its centre, so 0 to 0.5 is low. An interior span is flipped, so
            // 0.25 to 0.5 (sum 0.75) is high.
            boolean high = interior ? span[0] + span[1] < 1 : span[0] + span[1] >= 1;
            result.add(new double[]{span[0], span[1], high ? 1 : 0});
        }
        return result;
    }
}
