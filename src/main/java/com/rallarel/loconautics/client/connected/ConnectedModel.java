/*
 * Builds a connected-texture block model in two passes. getModelData collects the block's group,
 * records which horizontal neighbours belong to it and picks a tile for each quarter of the top
 * and bottom caps; getQuads then turns that Shape into quads. Each cap is four half-by-half quads
 * cut from a cap sheet of two columns by four rows of tiles. Each side is one full quad showing a
 * quarter-width slice of the strip texture. Side faces that border a group member or that the
 * block marks open are dropped, along with their inner lining, and without Shape data every piece
 * renders as isolated.
 */
package com.rallarel.loconautics.client.connected;

import com.rallarel.loconautics.client.QuadVertices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Connected-texture model. Up and down caps are built from four quadrant
 * tiles chosen by the horizontal neighborhood; side faces use a strip of
 * four tiles chosen by the neighbors beside them.
 */
public class ConnectedModel implements IDynamicBakedModel {

    /**
     * The piece's connections within its group.
     *
     * @param up      cap tiles for the top face: north-west, north-east, south-west, south-east
     * @param down    cap tiles for the bottom face: south-west, south-east, north-west, north-east
     * @param neighbors whether another piece of the group sits in each {@link Direction#get2DDataValue} slot
     */
    public record Shape(int[] up, int[] down, boolean[] neighbors) {
        public boolean neighbor(Direction dir) { return neighbors[dir.get2DDataValue()]; }
    }

    /**
     * Carries the Shape from getModelData to getQuads. It is absent whenever getQuads receives
     * ModelData.EMPTY, as the three-argument overload passes.
     */
    public static final ModelProperty<Shape> SHAPE = new ModelProperty<>();

    private static final ChunkRenderTypeSet RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.cutout());
    /**
     * Strip tile indices, each naming a quarter of the strip texture's width, as chosen by
     * stripTile.
     */
    private static final int STRIP_SINGLE = 0;
    private static final int STRIP_START = 1;
    private static final int STRIP_MIDDLE = 2;
    private static final int STRIP_END = 3;
    private static final int STRIP_TILES = 4;
    /**
     * The cap sheet holds CAP_COLUMNS by CAP_ROWS tiles, and each tile is split into 2x2
     * quadrants. A quadrant therefore covers a quarter of the sheet's width and an eighth of its
     * height.
     */
    private static final int CAP_COLUMNS = 2;
    private static final int CAP_ROWS = 4;
    /**
     * Cap tile indices, counted row by row across the two columns. Index 5, for example, sits in
     * column 1 of row 2.
     */
    private static final int CORNER_OUTER = 0;
    private static final int CORNER_INNER = 1;
    private static final int EDGE_HORIZONTAL = 2;
    private static final int EDGE_VERTICAL = 3;
    private static final int BACKGROUND = 4;
    private static final int FANCY_BACKGROUND = 5;
    private static final int FANCY_CORNER = 6;
    /**
     * A small inset that keeps every lining quad just inside the outer faces, so the two never
     * share a plane.
     */
    private static final float INNER_INSET = 0.9375f / 1500f;
    /**
     * Lining side quads extend this far past every edge of their face, so neighbouring lining
     * quads overlap at the corners.
     */
    private static final float OVERSHOOT = 0.01f;

    /**
     * The strip, cap and both lining sprites may be null. A null sprite makes the matching quads
     * empty rather than failing.
     */
    @Nullable private final TextureAtlasSprite strip;
    @Nullable private final TextureAtlasSprite cap;
    @Nullable private final TextureAtlasSprite inner;
    @Nullable private final TextureAtlasSprite innerCap;
    private final TextureAtlasSprite particle;
    private final ItemTransforms transforms;

    public ConnectedModel(@Nullable TextureAtlasSprite strip, @Nullable TextureAtlasSprite cap,
                          @Nullable TextureAtlasSprite inner, @Nullable TextureAtlasSprite innerCap,
                          TextureAtlasSprite particle, ItemTransforms transforms) {
        this.strip = strip;
        this.cap = cap;
        this.inner = inner;
        this.innerCap = innerCap;
        this.particle = particle;
        this.transforms = transforms;
    }

    @NotNull
    @Override
    public ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
        // A block that is not a ConnectedBlock keeps the incoming data, so getQuads finds no Shape
        // and draws the isolated look.
        if (state.getBlock() instanceof ConnectedBlock block) {
            Set<BlockPos> group = block.connectionBounds().group(block, level, state, block.groupAnchor(level, state, pos));
            // A piece outside the collected group renders on its own.
            if (!group.contains(pos)) group = Set.of(pos.immutable());
            // Slots are indexed by get2DDataValue, the same indexing that Shape.neighbor reads
            // back.
            boolean[] neighbors = new boolean[4];
            for (Direction dir : Direction.Plane.HORIZONTAL) neighbors[dir.get2DDataValue()] = group.contains(pos.relative(dir));
            return modelData.derive().with(SHAPE, new Shape(
                    capChunks(group, pos, Direction.UP),
                    capChunks(group, pos, Direction.DOWN),
                    neighbors)).build();
        }
        return modelData;
    }

    private static int[] capChunks(Set<BlockPos> group, BlockPos pos, Direction face) {
        // For the top face, the cap's "up" is north. For the bottom face it flips to south while
        // east and west stay put, which gives the south-west, south-east, north-west, north-east
        // order that faceVertices uses to lay out DOWN quads.
        Direction up = face == Direction.UP ? Direction.NORTH : Direction.SOUTH;
        Direction down = up.getOpposite();
        Direction right = Direction.EAST;
        Direction left = Direction.WEST;
        boolean hasUp = group.contains(pos.relative(up));
        boolean hasDown = group.contains(pos.relative(down));
        boolean hasLeft = group.contains(pos.relative(left));
        boolean hasRight = group.contains(pos.relative(right));
        // Each quadrant weighs its vertical cardinal, its horizontal cardinal and the diagonal
        // between them. The order is up-left, up-right, down-left, down-right, matching the
        // quadrant numbering in capQuads.
        return applyFancy(new int[] {
                resolveChunk(hasUp, hasLeft, group.contains(pos.relative(up).relative(left))),
                resolveChunk(hasUp, hasRight, group.contains(pos.relative(up).relative(right))),
                resolveChunk(hasDown, hasLeft, group.contains(pos.relative(down).relative(left))),
                resolveChunk(hasDown, hasRight, group.contains(pos.relative(down).relative(right))),
        });
    }

    /**
     * cardinalA is the vertical neighbour and cardinalB the horizontal one; the diagonal only
     * matters when both are present. Example for the top face's north-west quadrant: a north
     * neighbour without a west one gives EDGE_VERTICAL. North and west plus the north-west
     * diagonal give BACKGROUND, and north and west without the diagonal give CORNER_INNER.
     */
    private static int resolveChunk(boolean cardinalA, boolean cardinalB, boolean diagonal) {
        if (!cardinalA && !cardinalB) return CORNER_OUTER;
        if (cardinalA && !cardinalB) return EDGE_VERTICAL;
        if (!cardinalA) return EDGE_HORIZONTAL;
        return diagonal ? BACKGROUND : CORNER_INNER;
    }

    /**
     * Rewrites the array in place. If all four quadrants are BACKGROUND, the piece switches to the
     * fancy background tile. If exactly one quadrant is an outer corner, that quadrant gets the
     * fancy corner tile. Example for the top face with neighbours only to the south and east: NW
     * is outer, NE a horizontal edge, SW a vertical edge and SE background or inner. Two or more
     * outer corners stay plain.
     */
    private static int[] applyFancy(int[] chunks) {
        int outerCount = 0;
        int backgroundCount = 0;
        for (int chunk : chunks) {
            if (chunk == CORNER_OUTER) outerCount++;
            if (chunk == BACKGROUND) backgroundCount++;
        }
        if (backgroundCount == chunks.length) return new int[] { FANCY_BACKGROUND, FANCY_BACKGROUND, FANCY_BACKGROUND, FANCY_BACKGROUND };
        if (outerCount == 1) {
            for (int i = 0; i < chunks.length; i++) if (chunks[i] == CORNER_OUTER) chunks[i] = FANCY_CORNER;
        }
        return chunks;
    }

    @NotNull
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction face, @NotNull RandomSource rand, @NotNull ModelData modelData, @Nullable RenderType renderType) {
        // A null state yields no quads at all, caps included.
        if (state == null) return Collections.emptyList();
        Shape shape = modelData.get(SHAPE);
        // Quads for a null face are never culled against a neighbouring block, which suits the
        // lining inside the block.
        if (face == null) return innerQuads(state, shape);
        if (face.getAxis() == Direction.Axis.Y) {
            // Caps sit on y=1 for UP and y=0 for DOWN. They are always drawn, because Shape tracks
            // only horizontal neighbours.
            return capQuads(face, face == Direction.UP ? 1f : 0f, chunksOf(shape, face), cap, false);
        }
        if (strip == null || isOpen(state, shape, face)) return Collections.emptyList();
        // Example: STRIP_MIDDLE gives u from 0.5 to 0.75 of the strip texture.
        float u = stripTile(shape, face) / (float) STRIP_TILES;
        return List.of(quad(face, nearPlane(face) ? 0f : 1f, 0f, 0f, 1f, 1f, strip, u, 0f, u + 0.25f, 1f));
    }

    private static int[] chunksOf(@Nullable Shape shape, Direction face) {
        // With no Shape, every quadrant gets the plain outer corner tile. applyFancy does not run
        // on this path, so the four outer corners never become the fancy corner.
        if (shape == null) return new int[] { 0, 0, 0, 0 };
        return face == Direction.UP ? shape.up() : shape.down();
    }

    /**
     * mirror swaps u0 and u1, which flips each quadrant horizontally for the lining that is seen
     * from inside the block.
     */
    private static List<BakedQuad> capQuads(Direction face, float plane, int[] chunks, @Nullable TextureAtlasSprite sprite, boolean mirror) {
        if (sprite == null) return Collections.emptyList();
        List<BakedQuad> quads = new ArrayList<>(4);
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int xOffset = quadrant % 2;
            int yOffset = quadrant / 2;
            // Worked example: tile 5 in quadrant 3 (xOffset 1, yOffset 1) gives u0 = (1*2+1)/4 =
            // 0.75 and v0 = (2*2+1)/8 = 0.625. The quad therefore covers u 0.75..1 and v
            // 0.625..0.75 of the sprite.
            float u0 = ((chunks[quadrant] % CAP_COLUMNS) * 2 + xOffset) / (float) (CAP_COLUMNS * 2);
            float v0 = ((chunks[quadrant] / CAP_COLUMNS) * 2 + yOffset) / (float) (CAP_ROWS * 2);
            float u1 = u0 + 0.25f;
            float minX = xOffset * 0.5f;
            // Quadrants 0 and 1 take the upper half of face space (minY 0.5), and quadrants 2 and
            // 3 take the lower half. faceVertices maps that upper half to the north half on UP and
            // to the south half on DOWN.
            float minY = (1 - yOffset) * 0.5f;
            quads.add(quad(face, plane, minX, minY, minX + 0.5f, minY + 0.5f, sprite,
                    mirror ? u1 : u0, v0, mirror ? u0 : u1, v0 + 0.125f));
        }
        return quads;
    }

    private List<BakedQuad> innerQuads(BlockState state, @Nullable Shape shape) {
        // Sized for the most that can be added: four side linings plus four quadrants for each of
        // the two cap linings.
        List<BakedQuad> quads = new ArrayList<>(12);
        if (inner != null) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (isOpen(state, shape, dir)) continue;
                // Each lining sits just inside the wall it lines and faces the opposite way, into
                // the block. For example, the NORTH lining is a SOUTH-facing quad at z =
                // INNER_INSET.
                float plane = nearPlane(dir) ? INNER_INSET : 1f - INNER_INSET;
                float u = stripTile(shape, dir) / (float) STRIP_TILES;
                // u runs from u+0.25 back to u, which mirrors the strip tile because the quad is
                // seen from the opposite side.
                quads.add(quad(dir.getOpposite(), plane, -OVERSHOOT, -OVERSHOOT, 1f + OVERSHOOT, 1f + OVERSHOOT,
                        inner, u + 0.25f, 0f, u, 1f));
            }
        }
        // The ceiling lining faces down just below the top, and the floor lining faces up just
        // above the bottom. Each reuses the chunk layout of the cap that has the same facing.
        quads.addAll(capQuads(Direction.DOWN, 1f - INNER_INSET, chunksOf(shape, Direction.DOWN), innerCap, true));
        quads.addAll(capQuads(Direction.UP, INNER_INSET, chunksOf(shape, Direction.UP), innerCap, true));
        return quads;
    }

    /** NORTH/WEST faces sit at coordinate zero; SOUTH/EAST at one. */
    private static boolean nearPlane(Direction dir) {
        return dir == Direction.NORTH || dir == Direction.WEST;
    }

    /**
     * Whether a side face and its inner lining are left out: the block marks
     * the face open, or another piece of the group sits beside it.
     */
    private static boolean isOpen(BlockState state, @Nullable Shape shape, Direction face) {
        // A face the block marks open is dropped even when there is no Shape data.
        if (state.getBlock() instanceof ConnectedBlock block && block.isOpenFace(state, face)) return true;
        return shape != null && shape.neighbor(face);
    }

    /**
     * The strip tile (0..3, quarters of the texture width) a side face uses,
     * from the connections on either side of it.
     */
    private static int stripTile(@Nullable Shape shape, Direction face) {
        if (shape == null) return STRIP_SINGLE;
        // For every side face, the clockwise direction points toward its u0 edge; on NORTH that is
        // east, where faceVertices puts x = 1. Example: a NORTH face with only a west neighbour
        // gives STRIP_START, and with only an east neighbour it gives STRIP_END.
        boolean towardU0 = shape.neighbor(face.getClockWise());
        boolean towardU1 = shape.neighbor(face.getCounterClockWise());
        if (!towardU0 && !towardU1) return STRIP_SINGLE;
        if (!towardU0) return STRIP_START;
        return towardU1 ? STRIP_MIDDLE : STRIP_END;
    }

    private static BakedQuad quad(Direction face, float plane, float minX, float minY, float maxX, float maxY,
                                  TextureAtlasSprite sprite, float u0, float v0, float u1, float v1) {
        Vector3f[] vertices = faceVertices(face, plane, minX, minY, maxX, maxY);
        // u0 to v1 are fractions of the sprite and are scaled into its atlas region. For instance,
        // 0.25 of a sprite spanning atlas u 0.5..0.6 lands at 0.525.
        float su0 = sprite.getU0() + u0 * (sprite.getU1() - sprite.getU0());
        float su1 = sprite.getU0() + u1 * (sprite.getU1() - sprite.getU0());
        float sv0 = sprite.getV0() + v0 * (sprite.getV1() - sprite.getV0());
        float sv1 = sprite.getV0() + v1 * (sprite.getV1() - sprite.getV0());
        // Eight ints per vertex, filled in by QuadVertices.put.
        int[] data = new int[4 * 8];
        // Vertices go top-left, bottom-left, bottom-right, top-right in face space, so v0 is the
        // top edge and u0 the left edge.
        putVertex(data, 0, vertices[0], su0, sv0, face);
        putVertex(data, 1, vertices[1], su0, sv1, face);
        putVertex(data, 2, vertices[2], su1, sv1, face);
        putVertex(data, 3, vertices[3], su1, sv0, face);
        // Tint index -1 leaves the quad untinted, and true turns on directional shading.
        return new BakedQuad(data, -1, face, sprite, true);
    }

    private static Vector3f[] faceVertices(Direction face, float plane, float minX, float minY, float maxX, float maxY) {
        // Face-space x runs left to right and y bottom to top, as the face is seen from outside;
        // plane is the coordinate along the face's own axis. NORTH and EAST mirror x as 1 - x,
        // because their left side lies at the high coordinate.
        return switch (face) {
            case UP -> new Vector3f[] {
                    new Vector3f(minX, plane, 1f - maxY), new Vector3f(minX, plane, 1f - minY),
                    new Vector3f(maxX, plane, 1f - minY), new Vector3f(maxX, plane, 1f - maxY)
            };
            case DOWN -> new Vector3f[] {
                    new Vector3f(minX, plane, maxY), new Vector3f(minX, plane, minY),
                    new Vector3f(maxX, plane, minY), new Vector3f(maxX, plane, maxY)
            };
            case NORTH -> new Vector3f[] {
                    new Vector3f(1f - minX, maxY, plane), new Vector3f(1f - minX, minY, plane),
                    new Vector3f(1f - maxX, minY, plane), new Vector3f(1f - maxX, maxY, plane)
            };
            case SOUTH -> new Vector3f[] {
                    new Vector3f(minX, maxY, plane), new Vector3f(minX, minY, plane),
                    new Vector3f(maxX, minY, plane), new Vector3f(maxX, maxY, plane)
            };
            case WEST -> new Vector3f[] {
                    new Vector3f(plane, maxY, minX), new Vector3f(plane, minY, minX),
                    new Vector3f(plane, minY, maxX), new Vector3f(plane, maxY, maxX)
            };
            case EAST -> new Vector3f[] {
                    new Vector3f(plane, maxY, 1f - minX), new Vector3f(plane, minY, 1f - minX),
                    new Vector3f(plane, minY, 1f - maxX), new Vector3f(plane, maxY, 1f - maxX)
            };
        };
    }

    private static void putVertex(int[] data, int index, Vector3f pos, float u, float v, Direction face) {
        QuadVertices.put(data, index, pos.x(), pos.y(), pos.z(), u, v, face);
    }

    /**
     * Always cutout, whatever the state or data.
     */
    @NotNull @Override public ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand, @NotNull ModelData data) { return RENDER_TYPES; }
    /**
     * Passes ModelData.EMPTY, so quads from this overload have no Shape and render isolated.
     */
    @NotNull @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction face, @NotNull RandomSource rand) { return getQuads(state, face, rand, ModelData.EMPTY, null); }
    @Override public boolean useAmbientOcclusion() { return true; }
    @Override public boolean isGui3d() { return true; }
    @Override public boolean usesBlockLight() { return true; }
    public boolean isCustomRenderer() { return false; }
    @NotNull @Override public ItemTransforms getTransforms() { return transforms; }
    @NotNull public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    @NotNull @Override public TextureAtlasSprite getParticleIcon() { return particle; }
}
