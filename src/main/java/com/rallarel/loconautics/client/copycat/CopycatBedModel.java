/*
 * Renders a low bed shape out of a copied block's quads. getModelData reads the material from a
 * CopycatMaterialSource block and, for a ConnectedBlock, grows its connection group to learn which
 * of the four horizontal neighbours belong to the same bed. getQuads then crops the material's
 * quads to a core box, plus an arm toward each connected neighbour, plus a corner filler between
 * two adjacent connected neighbours. Every box spans the same low-to-high height.
 */
package com.rallarel.loconautics.client.copycat;

import com.rallarel.loconautics.client.connected.ConnectedBlock;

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
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopycatBedModel implements IDynamicBakedModel {
    /**
     * neighbors is indexed by Direction.get2DDataValue, so it needs exactly four entries, one per
     * horizontal direction.
     */
    public record Bed(BlockState material, boolean[] neighbors) {
        /** Whether the bed continues in one of the four cardinal directions. */
        public boolean neighbor(Direction dir) {
            return neighbors[dir.get2DDataValue()];
        }
    }

    /** The copycat material plus the directions the bed continues in. */
    public static final ModelProperty<Bed> BED = new ModelProperty<>();

    /**
     * These are the render types reported when the model data carries no bed.
     */
    private static final net.neoforged.neoforge.client.ChunkRenderTypeSet RENDER_TYPES =
            net.neoforged.neoforge.client.ChunkRenderTypeSet.of(RenderType.solid(), RenderType.cutout());

    private final float low;
    private final float high;
    private final float inset;
    private final TextureAtlasSprite particle;
    private final ItemTransforms transforms;

    public CopycatBedModel(float low, float high, float inset, TextureAtlasSprite particle, ItemTransforms transforms) {
        this.low = low;
        this.high = high;
        this.inset = inset;
        this.particle = particle;
        this.transforms = transforms;
    }

    @Override
    @NotNull
    public ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
        // A block that is not a material source, or has no material yet, keeps the incoming data,
        // so getQuads later finds no BED entry and draws nothing.
        if (!(state.getBlock() instanceof CopycatMaterialSource source)) return modelData;
        BlockState material = source.copycatMaterial(level, pos, state);
        if (material == null) return modelData;

        boolean[] neighbors = new boolean[4];
        if (state.getBlock() instanceof ConnectedBlock connected) {
            // The group is grown from the block's group anchor rather than from pos, so every
            // member of one bed is measured against the same structure.
            Set<BlockPos> group = connected.connectionBounds()
                    .group(connected, level, state, connected.groupAnchor(level, state, pos));
            // If pos is not in its anchor's group, all four flags stay false and only the core is
            // drawn.
            if (group.contains(pos)) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    neighbors[dir.get2DDataValue()] = group.contains(pos.relative(dir));
                }
            }
        }

        return modelData.derive()
                .with(BED, new Bed(material, neighbors))
                .build();
    }

    @Override
    @NotNull
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand, @NotNull ModelData data, @Nullable RenderType renderType) {
        Bed bed = data.get(BED);
        // All quads are returned under the null side, so none are culled per face; without bed
        // data the model is empty.
        if (side != null || bed == null) return Collections.emptyList();

        List<BakedQuad> quads = new ArrayList<>();

        // The core, inset on every side.
        CopycatQuads.crop(quads, bed.material(), rand, renderType, box(inset, 1 - inset, inset, 1 - inset));

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (!bed.neighbor(dir)) continue;

            // Extend to the block's edge toward a connected neighbour.
            CopycatQuads.crop(quads, bed.material(), rand, renderType, arm(dir));

            // With neighbours on both sides, fill the corner between them too.
            Direction next = dir.getClockWise();
            if (bed.neighbor(next)) {
                CopycatQuads.crop(quads, bed.material(), rand, renderType, corner(dir, next));
            }
        }

        return quads;
    }

    /**
     * Returns the strip between the core and the block edge facing dir; EAST falls to the default
     * branch.
     */
    private AABB arm(Direction dir) {
        return switch (dir) {
            // Example: with an inset of 0.125, the north arm spans z 0 to 0.125 and x 0.125 to
            // 0.875.
            case NORTH -> box(inset, 1 - inset, 0, inset);
            case SOUTH -> box(inset, 1 - inset, 1 - inset, 1);
            case WEST -> box(0, inset, inset, 1 - inset);
            default -> box(1 - inset, 1, inset, 1 - inset);
        };
    }

    /**
     * Picks the inset-sized square in the corner shared by two perpendicular directions. A pair
     * without WEST means the east side, and a pair without NORTH means the south side. Example:
     * NORTH and EAST with an inset of 0.125 give x 0.875 to 1 and z 0 to 0.125.
     */
    private AABB corner(Direction a, Direction b) {
        boolean west = a == Direction.WEST || b == Direction.WEST;
        boolean north = a == Direction.NORTH || b == Direction.NORTH;
        float minX = west ? 0 : 1 - inset;
        float minZ = north ? 0 : 1 - inset;
        return box(minX, minX + inset, minZ, minZ + inset);
    }

    private AABB box(float minX, float maxX, float minZ, float maxZ) {
        // Every box shares the low and high bounds read by the loader.
        return new AABB(minX, low, minZ, maxX, high, maxZ);
    }

    @Override
    @NotNull
    public net.neoforged.neoforge.client.ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand, @NotNull ModelData data) {
        Bed bed = data.get(BED);
        if (bed == null) return RENDER_TYPES;
        // With a material present, the material's own model decides the render types, so each
        // layer it uses is requested for this block.
        return CopycatQuads.donorModel(bed.material()).getRenderTypes(bed.material(), rand, ModelData.EMPTY);
    }

    @Override
    @NotNull
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand) {
        // This data-less overload draws nothing; this model only produces quads when BED data is
        // present.
        return Collections.emptyList();
    }

    @Override
    public boolean useAmbientOcclusion() {
        return true;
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
    @NotNull
    public ItemTransforms getTransforms() {
        return transforms;
    }

    @Override
    @NotNull
    public ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    @Override
    @NotNull
    public TextureAtlasSprite getParticleIcon() {
        return particle;
    }
}
