// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.heat.burners.AbstractBurnerBlock, a burner whose state shows how hot it burns.
package dev.propulsionteam.propulsionsimulated.content.heat.burners;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class AbstractBurnerBlock<T extends SmartBlockEntity> extends Block implements IBE<T> {
    public static final EnumProperty<BlazeBurnerBlock.HeatLevel> HEAT = EnumProperty.create("heat", BlazeBurnerBlock.HeatLevel.class);

    protected AbstractBurnerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HEAT, BlazeBurnerBlock.HeatLevel.NONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HEAT);
        super.createBlockStateDefinition(builder);
    }
}
