// Stand-in for Aeronautics: dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity, fills a balloon with steam.
package dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamVentBlockEntity extends SmartBlockEntity {
    private double gasOutput;

    public SteamVentBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Steam put out each tick. */
    public double getGasOutput() {
        // gasOutput is never written here, so this always gives 0.0, while in Aeronautics it
        // changes as the vent runs.
        return this.gasOutput;
    }
}
