// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity.
package com.simibubi.create.content.contraptions.actors.roller;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A roller: its paving filter, its mode and the speed its drum is drawn turning at. */
public class RollerBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour mode;
    private FilteringBehaviour filtering;
    private float animatedSpeed;

    public RollerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(filtering = new FilteringBehaviour(this));
        // The mode here is a plain number from 0 to 2; Create uses an option behaviour over its
        // rolling modes instead.
        mode = new ScrollValueBehaviour(Component.translatable("create.contraptions.roller_mode"), this,
            new CenteredSideValueBoxTransform((state, d) -> d.getAxis().isHorizontal()));
        behaviours.add(mode.between(0, 2));
    }

    public void setAnimatedSpeed(float speed) {
        animatedSpeed = speed;
    }

}
