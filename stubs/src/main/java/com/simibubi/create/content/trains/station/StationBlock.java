// Stand-in for Create: com.simibubi.create.content.trains.station.StationBlock.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.createmod.catnip.gui.ScreenOpener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class StationBlock extends Block implements IBE<StationBlockEntity> {
    public static final BooleanProperty ASSEMBLING = BooleanProperty.create("assembling");

    public StationBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ASSEMBLING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder.add(ASSEMBLING));
    }

    /** A click opens the station's screen on the client: its assembly screen while assembling. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Create's station block passes on sneaking clicks and on clicks with a filled map; this
        // stub opens a screen on every client click.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof StationBlockEntity station)
            ScreenOpener.open(station.isAssembling() ? new AssemblyScreen(station, station.getStation())
                : new StationScreen(station, station.getStation()));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<StationBlockEntity> getBlockEntityClass() {
        return StationBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends StationBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.TRACK_STATION.get();
    }
}
