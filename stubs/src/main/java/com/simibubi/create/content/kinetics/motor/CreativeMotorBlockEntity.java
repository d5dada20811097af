// Stand-in for Create: com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity.
package com.simibubi.create.content.kinetics.motor;

import java.util.List;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The creative motor generates the speed in its value box (RPM, 16 at first, -256 to 256), turning its shaft's way. */
public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    protected ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The speed range here is fixed at -256 to 256, unlike Create, where its limits come from
        // the server's maximum motor speed setting.
        generatedSpeed = new ScrollValueBehaviour(Component.translatable("create.kinetics.creative_motor.rotation_speed"), this,
            new CenteredSideValueBoxTransform((state, side) -> side.getAxis() != state.getValue(CreativeMotorBlock.FACING).getAxis()))
            .between(-256, 256);
        generatedSpeed.setValue(16);
        generatedSpeed.withCallback(speed -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        return convertToDirection(generatedSpeed.getValue(), getBlockState().getValue(CreativeMotorBlock.FACING));
    }
}
