// Stand-in for Create: com.simibubi.create.content.fluids.tank.FluidTankBlock.
package com.simibubi.create.content.fluids.tank;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public class FluidTankBlock extends Block {
    /** Metal sounds at a tenth of the volume. */
    public static final SoundType SILENCED_METAL = new SoundType(0.1F, 1.5F, netherite("break"), netherite("step"),
        netherite("place"), netherite("hit"), netherite("fall"));

    private static SoundEvent netherite(String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.netherite_block." + action));
    }

    /**
     * Nothing more here; in Create, placing tank blocks joins them into one multiblock tank.
     */
    public FluidTankBlock(Properties properties) {
        super(properties);
    }
}
