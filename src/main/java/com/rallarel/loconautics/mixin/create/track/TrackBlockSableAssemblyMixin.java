package com.rallarel.loconautics.mixin.create.track;

import com.rallarel.loconautics.common.sable.StationTrackRebind;
import com.simibubi.create.content.trains.track.TrackBlock;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 트랙 블록이 Sable 서브레벨로 옮겨질 때 옛 좌표와 새 좌표를 StationTrackRebind에 넘기고,
 * 새 위치에서 다음 틱을 예약한다.
 */
@Mixin(value = TrackBlock.class, remap = false)
public abstract class TrackBlockSableAssemblyMixin implements BlockSubLevelAssemblyListener {

    /**
     * Sable calls this after the block has moved. capture takes the origin level because oldPos
     * belongs there, while the tick is scheduled in the resulting level.
     */
    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        StationTrackRebind.capture(originLevel, oldPos, newPos);
        // 이동이 끝난 뒤 새 위치에서 1틱 뒤에 블록 틱을 돌린다.
        resultingLevel.scheduleTick(newPos, (Block) (Object) this, 1);
    }
}
