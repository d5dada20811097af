// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity, reads the height it is carried at.
package dev.simulated_team.simulated.content.blocks.altitude_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AltitudeSensorBlockEntity extends SmartBlockEntity {
    public AltitudeSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** World height of the sensor's centre, in blocks. */
    public double getWorldHeight() {
        if (this.level == null) return this.getBlockPos().getY() + 0.5;
        return Sable.HELPER.projectOutOfSubLevel(this.level, this.getBlockPos().getCenter()).y;
    }

    /** The height between the level's bottom (0) and top (1). */
    public float getNormalHeight() {
        if (this.level == null) return 0f;
        double span = this.level.getMaxBuildHeight() - this.level.getMinBuildHeight();
        return (float) Math.max(0, Math.min(1, (this.getWorldHeight() - this.level.getMinBuildHeight()) / span));
    }

    /** Air pressure falling off exponentially with height above sea level (1 at y = 63, 1/e per 256 blocks). */
    public double getAirPressure() {
        return Math.exp(-(this.getWorldHeight() - 63.0) / 256.0);
    }
}
