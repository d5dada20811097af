// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.spring.SpringBlock, a spring between two bodies, in three sizes.
package dev.simulated_team.simulated.content.blocks.spring;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class SpringBlock extends Block implements IBE<SpringBlockEntity> {
    public enum Size implements StringRepresentable {
        SMALL,
        MEDIUM,
        LARGE;

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static final EnumProperty<Size> SIZE = EnumProperty.create("size", Size.class);

    public SpringBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIZE);
    }

    @Override
    public Class<SpringBlockEntity> getBlockEntityClass() {
        return SpringBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpringBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.SPRING.get();
    }
}
