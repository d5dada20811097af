// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity, reads the tilt of its body.
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class GimbalSensorBlockEntity extends SmartBlockEntity {
    public GimbalSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    private Vector3d up() {
        SubLevel sub = Sable.HELPER.getContaining(this);
        return sub == null ? new Vector3d(0, 1, 0) : sub.logicalPose().transformNormal(new Vector3d(0, 1, 0));
    }

    /** Tilt about the X axis, in radians. */
    public double getXAngle() {
        Vector3d up = this.up();
        return Math.atan2(up.z, up.y);
    }

    /** Tilt about the Z axis, in radians. */
    public double getZAngle() {
        Vector3d up = this.up();
        return Math.atan2(-up.x, up.y);
    }
}
