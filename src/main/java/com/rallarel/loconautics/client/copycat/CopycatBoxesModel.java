/*
 * Extends Create's copycat model so that a material's quads are cropped to a set of boxes. The
 * constructor rotates the boxes by the block's model state, then records the thinnest axis of
 * their combined extent and their overall bounding box. gatherModelData stores the material
 * model's own data, gathered against a world view that shows only connected neighbours. getQuads
 * and getRenderTypes query the material model with that data, and cropping runs
 * CopycatQuads.cropQuads on the full template once per box.
 */
package com.rallarel.loconautics.client.copycat;

import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatModel;
import com.simibubi.create.content.decoration.copycat.FilteredBlockAndTintGetter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class CopycatBoxesModel extends CopycatModel {
    /**
     * Holds the material model's own model data nested inside this model's data.
     */
    private static final ModelProperty<ModelData> DONOR_DATA = new ModelProperty<>();
    private final List<AABB> boxes;
    private final int depthAxis;
    private final AABB shape;

    public CopycatBoxesModel(BakedModel originalModel, List<AABB> boxes, ModelState modelState) {
        super(originalModel);
        // Rotation is done once at bake time, so the crop boxes line up with the rotated base
        // model.
        this.boxes = boxes.stream().map(box -> rotate(box, modelState.getRotation().getMatrix())).toList();
        // Example: boxes spanning full X and Z but only y 0 to 0.5 give axis 1, which is Y.
        this.depthAxis = thinnestAxis(this.boxes);
        this.shape = bounds(this.boxes);
    }

    /**
     * The list must hold at least one box, since get(0) seeds the running union.
     */
    private static AABB bounds(List<AABB> boxes) {
        AABB total = boxes.get(0);
        for (AABB box : boxes) total = total.minmax(box);
        return total;
    }

    private static int thinnestAxis(List<AABB> boxes) {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};

        for (AABB box : boxes) {
            min[0] = Math.min(min[0], box.minX);
            min[1] = Math.min(min[1], box.minY);
            min[2] = Math.min(min[2], box.minZ);
            max[0] = Math.max(max[0], box.maxX);
            max[1] = Math.max(max[1], box.maxY);
            max[2] = Math.max(max[2], box.maxZ);
        }

        int thinnest = 0;
        for (int axis = 1; axis < 3; axis++) {
            // Strict less-than means ties keep the lower index, so X wins over Y and Y wins over
            // Z.
            if (max[axis] - min[axis] < max[thinnest] - min[thinnest]) thinnest = axis;
        }
        return thinnest;
    }

    private static AABB rotate(AABB box, Matrix4f matrix) {
        // Each corner is moved so that rotation turns about the block's centre, then moved back by
        // adding 0.5 below.
        org.joml.Vector4f min = matrix.transform(new org.joml.Vector4f((float) box.minX - 0.5F, (float) box.minY - 0.5F, (float) box.minZ - 0.5F, 1));
        org.joml.Vector4f max = matrix.transform(new org.joml.Vector4f((float) box.maxX - 0.5F, (float) box.maxY - 0.5F, (float) box.maxZ - 0.5F, 1));
        // Rotation can swap which corner is smaller on an axis, so min and max are re-sorted per
        // axis after transforming.
        return new AABB(
                snap(Math.min(min.x, max.x)) + 0.5, snap(Math.min(min.y, max.y)) + 0.5, snap(Math.min(min.z, max.z)) + 0.5,
                snap(Math.max(min.x, max.x)) + 0.5, snap(Math.max(min.y, max.y)) + 0.5, snap(Math.max(min.z, max.z)) + 0.5);
    }

    private static double snap(float value) {
        // Float rotation leaves tiny residues such as -4e-8 where an exact edge is expected.
        return Math.round(value * 100000.0) / 100000.0;
    }

    @Override
    protected ModelData.Builder gatherModelData(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData blockEntityData) {
        super.gatherModelData(builder, world, pos, state, blockEntityData);

        BlockState material = getMaterial(blockEntityData);
        // The material model sees only neighbours that CopycatBlockLogic.connectsTo accepts, so
        // its connection-aware data reflects only connected blocks.
        FilteredBlockAndTintGetter neighbors = new FilteredBlockAndTintGetter(world,
                target -> CopycatBlockLogic.connectsTo(world, pos, target, state));
        return builder.with(DONOR_DATA,
                getModelOf(material).getModelData(neighbors, pos, material, ModelData.EMPTY));
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        BlockState material = getMaterial(data);
        ModelData donorData = data.get(DONOR_DATA);
        // With no gathered donor data, rendering is left to Create's copycat handling.
        if (donorData == null) return super.getQuads(state, side, rand, data, renderType);

        // Render types the material's model does not use are served by the original model.
        if (renderType != null && !getModelOf(material).getRenderTypes(material, rand, donorData).contains(renderType))
            return originalModel.getQuads(state, side, rand, data, renderType);

        return getCroppedQuads(state, side, rand, material, donorData, renderType);
    }

    protected List<BakedQuad> getCroppedQuads(BlockState state, Direction side, RandomSource rand, BlockState material, ModelData wrappedData, RenderType renderType) {
        List<BakedQuad> template = getModelOf(material).getQuads(material, side, rand, wrappedData, renderType);
        // Each box may yield a cropped copy of every template quad, which sets the initial
        // capacity.
        List<BakedQuad> quads = new ArrayList<>(template.size() * boxes.size());
        for (AABB box : boxes) {
            // Every box crops the same full template with the same depth axis and overall shape.
            CopycatQuads.cropQuads(quads, template, box, depthAxis, shape);
        }
        return quads;
    }

    @Override
    public net.neoforged.neoforge.client.ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        BlockState material = getMaterial(data);
        // When the block holds Create's copycat base instead of a material, the base model's
        // render types apply.
        if (AllBlocks.COPYCAT_BASE.has(material)) return originalModel.getRenderTypes(state, rand, data);

        // Use the material model's render types, queried with the gathered donor data.
        ModelData donorData = data.get(DONOR_DATA);
        return getModelOf(material).getRenderTypes(material, rand, donorData == null ? ModelData.EMPTY : donorData);
    }
}
