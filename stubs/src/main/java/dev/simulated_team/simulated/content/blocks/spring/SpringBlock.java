// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.spring.SpringBlock, a spring between two bodies, in three sizes.
package dev.simulated_team.simulated.content.blocks.spring;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class SpringBlock extends Block {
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
}
