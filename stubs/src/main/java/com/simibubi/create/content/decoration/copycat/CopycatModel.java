// Stand-in for Create: com.simibubi.create.content.decoration.copycat.CopycatModel.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** A model drawn from the block a copycat copies (its material), passed in the model data. */
public abstract class CopycatModel extends BakedModelWrapper<BakedModel> {
    public static final ModelProperty<BlockState> MATERIAL_PROPERTY = new ModelProperty<>();

    public CopycatModel(BakedModel originalModel) {
        super(originalModel);
    }

    public static BlockState getMaterial(ModelData data) {
        return data == null ? null : data.get(MATERIAL_PROPERTY);
    }

    public static BakedModel getModelOf(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData blockEntityData) {
        return gatherModelData(blockEntityData.derive(), world, pos, state, blockEntityData).build();
    }

    /**
     * In this stub the material comes only from the passed model data and no getQuads override
     * exists, so the wrapped model is drawn; Create's model draws the material's quads.
     */
    protected ModelData.Builder gatherModelData(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos,
                                                BlockState state, ModelData blockEntityData) {
        BlockState material = blockEntityData.get(MATERIAL_PROPERTY);
        if (material != null)
            builder.with(MATERIAL_PROPERTY, material);
        return builder;
    }
}
