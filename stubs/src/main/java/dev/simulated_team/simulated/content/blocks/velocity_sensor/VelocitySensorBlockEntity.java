// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity, reads its body's speed along its facing.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.joml.Vector3d;

public class VelocitySensorBlockEntity extends SmartBlockEntity {
    private ScrollValueBehaviour maxSpeed;

    public VelocitySensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Speed (m/s) the output reaches full strength at, set with the scroll value: 1 to 256, 32 at first. */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        this.maxSpeed = new ScrollValueBehaviour(Component.literal("Maximum speed"), this, new CenteredSideValueBoxTransform((state, side) -> true))
                .between(1, 256);
        this.maxSpeed.setValue(32);
        behaviours.add(this.maxSpeed);
    }

    /** The speed setting the output is scaled against. */
    public ScrollValueBehaviour getMaxSpeed() {
        return this.maxSpeed;
    }

    /** Metres per second of the sensor's point along its facing (0 outside a sub-level). */
    public float getAdjustedVelocity() {
        SubLevel sub = Sable.HELPER.getContaining(this);
        if (sub == null || this.level == null) return 0.0F;
        BlockPos pos = this.getBlockPos();
        Vector3d velocity = Sable.HELPER.getVelocity(this.level, sub, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new Vector3d());
        BlockState state = this.getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH;
        Vector3d along = sub.logicalPose().transformNormal(new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        return (float) velocity.dot(along);
    }
}
