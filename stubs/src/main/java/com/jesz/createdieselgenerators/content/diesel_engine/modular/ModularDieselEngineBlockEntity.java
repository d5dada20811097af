// Stand-in for Create: Diesel Generators: com.jesz.createdieselgenerators.content.diesel_engine.modular.ModularDieselEngineBlockEntity, an engine built of modules.
package com.jesz.createdieselgenerators.content.diesel_engine.modular;

import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** One module works as a whole engine here. */
public class ModularDieselEngineBlockEntity extends DieselEngineBlockEntity {
    public ModularDieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
