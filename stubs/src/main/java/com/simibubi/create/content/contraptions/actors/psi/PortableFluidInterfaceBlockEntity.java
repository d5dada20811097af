// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableFluidInterfaceBlockEntity extends PortableStorageInterfaceBlockEntity {
    public PortableFluidInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
