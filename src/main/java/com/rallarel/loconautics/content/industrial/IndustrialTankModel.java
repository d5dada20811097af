package com.rallarel.loconautics.content.industrial;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.QuadVertices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connected industrial tank hull: every face without a neighboring tank gets
 * an outer and an inner quad, whose connected-texture tile is picked from the
 * 26 surrounding cells. Walls use the 4×4 edge sheet, and switch to the 8×8
 * bend sheet where a concave corner shows.
 * <p>
 * Inner quads are passed through {@link #ownLight(BakedQuad)}.
 */
@OnlyIn(Dist.CLIENT)
public class IndustrialTankModel implements IDynamicBakedModel {

    private static final ModelProperty<Neighbors> NEIGHBORS = new ModelProperty<>();
    private static final ChunkRenderTypeSet RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.cutout());

    /**
     * Hull wall thickness in blocks; inner wall quads sit this far inside the outer face, and
     * corner posts are this wide.
     */
    private static final float WALL = 1 / 16f;
    /**
     * Depth of the end caps in blocks; inner end quads sit this far inside the outer end face.
     */
    private static final float CAP = 0.25f;
    /** 4×4 sheet tiles per connected face. */
    private static final int SHEET = 4;
    /** 8×8 sheet of bend tiles. */
    private static final int BEND_SHEET = 8;

    private final BakedModel original;

    private Sprites sprites;

    public IndustrialTankModel(BakedModel original) {
        this.original = original;
    }

    /** Atlas sprites of the connected sheets; the `_ct` textures are the bend
     * sheets. */
    private record Sprites(TextureAtlasSprite side, TextureAtlasSprite top,
                           TextureAtlasSprite inner, TextureAtlasSprite innerPlain,
                           TextureAtlasSprite window, TextureAtlasSprite sideBend,
                           TextureAtlasSprite topBend, TextureAtlasSprite innerBend,
                           TextureAtlasSprite windowBend) {}

    private Sprites sprites() {
        // Looked up once, on first use, and kept for the life of this model instance.
        if (sprites == null) {
            var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
            sprites = new Sprites(
                atlas.apply(texture("fluid_tank_connected")), atlas.apply(texture("fluid_tank_top_connected")),
                atlas.apply(texture("fluid_tank_inner_connected")), atlas.apply(texture("fluid_tank_inner")),
                atlas.apply(texture("fluid_tank_window_connected")),
                atlas.apply(texture("fluid_tank_ct")), atlas.apply(texture("fluid_tank_top_ct")),
                atlas.apply(texture("fluid_tank_inner_ct")), atlas.apply(texture("fluid_tank_window_ct")));
        }

        return sprites;
    }

    private static ResourceLocation texture(String name) {
        return LoconauticsConstants.id("block/industrial/" + name);
    }

    /** 3×3×3 neighborhood occupancy around the member; -1/0/1 index per
     * axis. */
    private record Neighbors(boolean[] cells) {
        static final Neighbors NONE = new Neighbors(new boolean[27]);

        boolean at(Vec3i offset) {
            return cells[index(offset.getX(), offset.getY(), offset.getZ())];
        }

        /** Occupancy of the cell offset by both directions. */
        boolean at(Direction first, Direction second) {
            return at(first.getNormal().offset(second.getNormal()));
        }

        static int index(int x, int y, int z) {
            // Flattens offsets of -1..1 per axis to 0..26, with x varying fastest: (-1,-1,-1) is 0
            // and (1,1,1) is 26. The member itself, (0,0,0), is 13; getModelData never sets it, so
            // it always reads false.
            return (x + 1) + 3 * ((y + 1) + 3 * (z + 1));
        }
    }

    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos,
                                           @NotNull BlockState state, @NotNull ModelData modelData) {
        boolean[] cells = new boolean[27];
        var mutable = new BlockPos.MutableBlockPos();

        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // Only the centre is skipped. The other 26 cells include the edge and corner
                    // diagonals that the tile and bend choices read.
                    if (x != 0 || y != 0 || z != 0) {
                        cells[Neighbors.index(x, y, z)] = level.getBlockState(mutable.setWithOffset(pos, x, y, z))
                            .is(IndustrialBlocks.TANK.get());
                    }
                }
            }
        }

        return modelData.derive().with(NEIGHBORS, new Neighbors(cells)).build();
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                             @NotNull RandomSource rand, @NotNull ModelData modelData,
                                             @Nullable RenderType renderType) {
        // All quads come from the null-side call, so none is culled against adjacent blocks. With
        // no state, as for an item, nothing is drawn.
        if (state == null || side != null) {
            return Collections.emptyList(); // everything is side-less
        }

        Neighbors neighbors = modelData.get(NEIGHBORS);
        // Without data from getModelData, the member is drawn as if isolated, with all six faces
        // open.
        if (neighbors == null) {
            neighbors = Neighbors.NONE;
        }

        Direction.Axis axis = state.getValue(IndustrialTankBlock.AXIS);
        boolean window = state.getValue(IndustrialTankBlock.WINDOW);
        Sprites s = sprites();
        List<BakedQuad> quads = new ArrayList<>();

        for (Direction face : Direction.values()) {
            // A face toward a tank gets neither its outer nor its inner quad.
            if (neighbors.at(face.getNormal())) {
                continue;
            }

            if (face.getAxis() == axis) {
                capQuads(quads, neighbors, face, s);
            } else {
                wallQuads(quads, neighbors, face, axis, window, s);
            }
        }

        // Side slices of the cap band at an open end, toward a neighbor whose
        // own end continues past this one.
        for (Direction end : Direction.values()) {
            // Only an open end of the axis qualifies. `around` then covers just the four lateral
            // directions, so rightOf() inside lidSideQuad never receives parallel directions.
            if (end.getAxis() != axis || neighbors.at(end.getNormal())) {
                continue;
            }

            for (Direction around : Direction.values()) {
                if (around.getAxis() != axis && neighbors.at(around.getNormal()) && neighbors.at(around, end)) {
                    lidSideQuad(quads, end, around, s.innerPlain());
                }
            }
        }

        // Inner corner posts where two perpendicular neighbors exist but the
        // cell between them is empty.
        for (Direction a : Direction.values()) {
            for (Direction b : Direction.values()) {
                // The ordinal test drops a direction paired with itself or its opposite, and keeps
                // one order of each lateral pair. With a Y axis, a is EAST or WEST and b is NORTH
                // or SOUTH, giving four pairs.
                if (a.getAxis() == axis || b.getAxis() == axis
                    || a.getAxis().ordinal() >= b.getAxis().ordinal()) {
                    continue; // each perpendicular pair visited once
                }

                if (neighbors.at(a.getNormal()) && neighbors.at(b.getNormal()) && !neighbors.at(a, b)) {
                    // One strip goes on each neighbour's inner plane, at the edge toward the other
                    // neighbour.
                    cornerPostQuad(quads, a, b, axis, s.innerPlain());
                    cornerPostQuad(quads, b, a, axis, s.innerPlain());
                }
            }
        }

        return quads;
    }

    /** One-wall-wide strip on the inner plane facing away from `toward`, at
     * the `across` edge, spanning the full length along the axis. */
    private static void cornerPostQuad(List<BakedQuad> quads, Direction toward, Direction across,
                                       Direction.Axis axis, TextureAtlasSprite sprite) {
        Direction up = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        Direction normal = toward.getOpposite();
        float plane = toward.getAxisDirection() == Direction.AxisDirection.POSITIVE
            ? 1 - WALL : WALL;
        // The strip is the WALL-wide band on the `across` side: 15/16..1 toward a positive
        // direction, 0..1/16 toward a negative one.
        float lo = across.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - WALL : 0;
        float hi = lo + WALL;

        // quad() mirrors spans along a negative right axis; mirror back so
        // lo/hi stay in block coordinates.
        boolean flip = rightOf(up, normal).getAxisDirection() == Direction.AxisDirection.NEGATIVE;

        // Example: lo 0 and hi 1/16 with a negative right are passed as 15/16..1, which quad()
        // maps back to 0..1/16. The texture takes the matching WALL-wide column of the sprite.
        quads.add(ownLight(quad(normal, up, plane,
            flip ? 1 - hi : lo, 0, flip ? 1 - lo : hi, 1, sprite, 0, 0, WALL, 1)));
    }

    /** Outer and inner facade of one lateral face; the inner one sits one
     * wall thickness inside. */
    private static void wallQuads(List<BakedQuad> quads, Neighbors neighbors, Direction face,
                                  Direction.Axis axis, boolean window, Sprites s) {
        TextureAtlasSprite sheet = window ? s.window() : s.side();
        TextureAtlasSprite bend = window ? s.windowBend() : s.sideBend();
        Direction up = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        float outerPlane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        float innerPlane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - WALL : WALL;

        quads.add(tileQuad(neighbors, face, up, rightOf(up, face), outerPlane, sheet, bend, face, false));

        Direction inward = face.getOpposite();
        // Facing inward reverses right, so the inner quad swaps left and right connections to
        // match a view from inside. Connections are still judged against `face`.
        quads.add(tileQuad(neighbors, face, up, rightOf(up, inward), innerPlane, sheet, bend, inward, true));
    }

    /** Outer and inner facade of one end face along the axis; the inner one
     * sits one cap depth inside. */
    private static void capQuads(List<BakedQuad> quads, Neighbors neighbors, Direction face, Sprites s) {
        Direction up = capUp(face);
        float outerPlane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        float innerPlane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - CAP : CAP;

        quads.add(tileQuad(neighbors, face, up, rightOf(up, face), outerPlane, s.top(), s.topBend(), face, false));

        Direction inward = face.getOpposite();
        quads.add(tileQuad(neighbors, face, up, rightOf(up, inward), innerPlane, s.inner(), s.innerBend(), inward, true));
    }

    /** Quad on the `around` side plane covering the cap band next to `end`. */
    private static void lidSideQuad(List<BakedQuad> quads, Direction end, Direction around,
                                    TextureAtlasSprite sprite) {
        float plane = around.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        // v spans 1-CAP..1 along `end`, and quad() mirrors this for a negative end. The band is
        // therefore always the CAP-deep slice next to the end face, textured with the sprite's
        // first CAP of rows.
        quads.add(quad(around, end, plane, 0, 1 - CAP, 1, 1, sprite, 0, 0, 1, CAP));
    }

    /** Nudges the quad's first stored coordinate on its face axis by a tiny
     * amount. */
    private static BakedQuad ownLight(BakedQuad quad) {
        int[] data = quad.getVertices();
        int axis = quad.getDirection().getAxis().ordinal();
        // The vertex array belongs to the quad, so this edits the quad in place. With 8 ints per
        // vertex, indices 0..2 are the first vertex's x, y and z. Only that vertex moves, by
        // +0.0002 on the face axis, whichever way the quad faces.
        data[axis] = Float.floatToRawIntBits(Float.intBitsToFloat(data[axis]) + 0.0002f);
        return quad;
    }

    private static Direction capUp(Direction face) {
        // rightOf() rejects an up parallel to the normal, so vertical end faces take a horizontal
        // up.
        if (face.getAxis() == Direction.Axis.Y) {
            return face == Direction.UP ? Direction.NORTH : Direction.SOUTH;
        }

        return Direction.UP;
    }

    /** Right = up × normal. */
    private static Direction rightOf(Direction up, Direction normal) {
        Vec3i u = up.getNormal();
        Vec3i n = normal.getNormal();
        // Cross product of unit axis vectors. Example: up UP (0,1,0) with normal NORTH (0,0,-1)
        // gives (-1,0,0), which is WEST.
        Direction right = Direction.fromDelta(
            u.getY() * n.getZ() - u.getZ() * n.getY(),
            u.getZ() * n.getX() - u.getX() * n.getZ(),
            u.getX() * n.getY() - u.getY() * n.getX());

        // fromDelta yields null for the zero vector, which parallel or opposite inputs produce.
        if (right == null) {
            throw new IllegalStateException("up " + up + " is parallel to normal " + normal);
        }

        return right;
    }

    /** True when there is a tank neighbor in the direction and none beyond it
     * across the exposed face. */
    private static boolean connected(Neighbors neighbors, Direction toward, Direction exposure) {
        // An edge joins only if the neighbour's own face on the same side is open too. Example:
        // with exposure NORTH and toward UP, the cell above must be a tank and the cell
        // above-north must be empty.
        return neighbors.at(toward.getNormal()) && !neighbors.at(toward, exposure);
    }

    /** Tile index in the 4×4 edge-connection sheet. */
    private static int tileIndex(Neighbors neighbors, Direction exposure, Direction up, Direction right) {
        boolean top = connected(neighbors, up, exposure);
        boolean bottom = connected(neighbors, up.getOpposite(), exposure);
        boolean rightSide = connected(neighbors, right, exposure);
        boolean leftSide = connected(neighbors, right.getOpposite(), exposure);
        // Columns are 0 for none, 1 for right only, 2 for both and 3 for left only. Rows are 0 for
        // bottom only, 1 for both, 2 for top only and 3 for none. An isolated face gets 0 + 3*4 =
        // 12, and a face joined on all four edges gets 2 + 1*4 = 6.
        int x = leftSide && rightSide ? 2 : leftSide ? 3 : rightSide ? 1 : 0;
        int y = top && bottom ? 1 : top ? 2 : bottom ? 0 : 3;

        return x + y * 4;
    }

    /** True when the diagonal cell is a tank and the cell beyond it across
     * the exposed face is not. */
    private static boolean diagonal(Neighbors neighbors, Direction a, Direction b, Direction exposure) {
        Vec3i offset = a.getNormal().offset(b.getNormal());
        // Like connected(), a diagonal counts only when its own face on the exposure side is open.
        return neighbors.at(offset) && !neighbors.at(offset.offset(exposure.getNormal()));
    }

    /** True when two connected edges meet without their diagonal, i.e. a
     * concave corner shows. */
    private static boolean hasBend(boolean up, boolean down, boolean left, boolean right,
                                   boolean tl, boolean tr, boolean bl, boolean br) {
        // This needs two adjacent joined edges, so the bend sheet is only chosen when at most two
        // edges are open.
        return (up && left && !tl) || (up && right && !tr)
            || (down && left && !bl) || (down && right && !br);
    }

    /** One open face: a bend-sheet tile where a concave corner shows,
     * otherwise the edge tile.
     *
     * @param inner whether the quad gets {@link #ownLight(BakedQuad)} */
    private static BakedQuad tileQuad(Neighbors neighbors, Direction exposure, Direction up, Direction right,
                                      float plane, TextureAtlasSprite sheet, TextureAtlasSprite bendSheet,
                                      Direction normal, boolean inner) {
        Direction left = right.getOpposite();
        Direction down = up.getOpposite();
        boolean u = connected(neighbors, up, exposure);
        boolean d = connected(neighbors, down, exposure);
        boolean l = connected(neighbors, left, exposure);
        boolean r = connected(neighbors, right, exposure);
        boolean tl = diagonal(neighbors, up, left, exposure);
        boolean tr = diagonal(neighbors, up, right, exposure);
        boolean bl = diagonal(neighbors, down, left, exposure);
        boolean br = diagonal(neighbors, down, right, exposure);
        BakedQuad quad;
        if (bendSheet != null && hasBend(u, d, l, r, tl, tr, bl, br)) {
            quad = sheetQuad(normal, up, plane, bendSheet,
                omniIndex(u, d, l, r, tl, tr, bl, br), BEND_SHEET);
        } else {
            quad = sheetQuad(normal, up, plane, sheet, tileIndex(neighbors, exposure, up, right), SHEET);
        }

        // Only inner quads are nudged; outer quads stay exactly on the block boundary.
        return inner ? ownLight(quad) : quad;
    }

    /** Tile index in the 8×8 bend sheet. */
    private static int omniIndex(boolean up, boolean down, boolean left, boolean right,
                                 boolean tl, boolean tr, boolean bl, boolean br) {
        int tx = 0;
        int ty = 0;
        // hasBend guarantees two adjacent joined edges, so the number of open edges here is 0, 1
        // or 2.
        int borders = (up ? 0 : 1) + (down ? 0 : 1) + (left ? 0 : 1) + (right ? 0 : 1);

        // Base cell: up adds 1 and down adds 2 to the column (0..3); left adds 1 and right adds 2
        // to the row (0..3).
        if (up) tx += 1;
        if (down) tx += 2;
        if (left) ty += 1;
        if (right) ty += 2;

        // All four edges are joined, so the base is (3,3). Present diagonals then add tr 1 and tl
        // 2 to the column, and bl 1 and br 2 to the row. Example: only tl missing gives tx 4, ty
        // 6, index 52.
        if (borders == 0) {
            if (tr) tx += 1;
            if (tl) tx += 2;
            if (br) ty += 2;
            if (bl) ty += 1;
        }

        // Exactly one edge is open, so at most one of the four row cases applies. Its column is
        // 0..2, from the two diagonals on the side away from the open edge. With neither diagonal
        // present, the base cell stays.
        if (borders == 1) {
            // rows 4 and 5: open right / open left edge
            if (!right && (tl || bl)) {
                ty = 4;
                tx = -1 + (bl ? 1 : 0) + (tl ? 2 : 0);
            }

            if (!left && (tr || br)) {
                ty = 5;
                tx = -1 + (br ? 1 : 0) + (tr ? 2 : 0);
            }

            // rows 6 and 7: open bottom / open top edge
            if (!down && (tl || tr)) {
                ty = 6;
                tx = -1 + (tl ? 1 : 0) + (tr ? 2 : 0);
            }

            if (!up && (bl || br)) {
                ty = 7;
                tx = -1 + (bl ? 1 : 0) + (br ? 2 : 0);
            }
        }

        // With two edges open, a joined corner whose diagonal is present moves three columns
        // right. Example: up and left joined with tl present gives tx 1+3 and ty 1, index 12.
        if (borders == 2 && ((up && left && tl) || (down && left && bl)
            || (up && right && tr) || (down && right && br))) {
            tx += 3;
        }

        // Column plus 8 per row, which stays within 0..63 for every reachable case.
        return tx + 8 * ty;
    }

    private static BakedQuad sheetQuad(Direction normal, Direction up, float plane, TextureAtlasSprite sheet, int tile, int size) {
        // Example: tile 12 on the 4×4 sheet is column 0, row 3, so it spans u 0..0.25 and v
        // 0.75..1 of the sprite.
        float u0 = (float) (tile % size) / size;
        float v0 = (float) (tile / size) / size;
        return quad(normal, up, plane, 0, 0, 1, 1, sheet, u0, v0, u0 + 1f / size, v0 + 1f / size);
    }

    /** One quad facing `normal` on `plane`, spanning [u0, u1] along right and
     * [v0, v1] along `up`, textured with the given sprite fraction; `up` must
     * not be parallel to `normal`. */
    private static BakedQuad quad(Direction normal, Direction up, float plane,
                                  float u0, float v0, float u1, float v1,
                                  TextureAtlasSprite sprite, float frameU0, float frameV0, float frameU1, float frameV1) {
        Direction right = rightOf(up, normal);
        // u runs along right, v along up; corners go
        // top-left → bottom-left → bottom-right → top-right.
        float[][] corners = {{u0, v1, frameU0, frameV0}, {u0, v0, frameU0, frameV1},
            {u1, v0, frameU1, frameV1}, {u1, v1, frameU1, frameV0}};
        // Four vertices of 8 ints each.
        int[] data = new int[32];

        for (int i = 0; i < 4; i++) {
            float[] position = new float[3];
            position[normal.getAxis().ordinal()] = plane;
            // A negative right or up axis maps a span value x to 1 - x, so u and v grow along the
            // given directions in block space.
            position[right.getAxis().ordinal()] = right.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? corners[i][0] : 1 - corners[i][0];
            position[up.getAxis().ordinal()] = up.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? corners[i][1] : 1 - corners[i][1];

            // Frame values are fractions from 0 to 1 of the sprite, mapped onto its region of the
            // atlas.
            float u = sprite.getU0() + corners[i][2] * (sprite.getU1() - sprite.getU0());
            float v = sprite.getV0() + corners[i][3] * (sprite.getV1() - sprite.getV0());
            QuadVertices.put(data, i, position[0], position[1], position[2], u, v, normal);
        }

        // Tint index -1 means no tint; shading is on.
        return new BakedQuad(data, -1, normal, sprite, true);
    }

    @Override
    public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand,
                                                      @NotNull ModelData data) {
        return RENDER_TYPES;
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                             @NotNull RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return false;
    }

    @Override
    public boolean isGui3d() {
        return true;
    }

    @Override
    public boolean usesBlockLight() {
        return true;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public @NotNull ItemTransforms getTransforms() {
        return original.getTransforms();
    }

    @Override
    public @NotNull ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    @Override
    public @NotNull TextureAtlasSprite getParticleIcon() {
        return original.getParticleIcon();
    }
}
