// Stand-in for Create: com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A harvester reaps a fully grown crop it passes and leaves it replanted. */
public class HarvesterMovementBehaviour implements MovementBehaviour {
    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        if (!(context.world instanceof ServerLevel world))
            return;
        BlockState state = world.getBlockState(pos);
        // Only blocks with an integer property named age are reaped here; Create's harvester also
        // cuts plants such as sugar cane and bamboo.
        for (Property<?> property : state.getProperties()) {
            if (!(property instanceof IntegerProperty age) || !property.getName().equals("age"))
                continue;
            int max = age.getPossibleValues().stream().max(Integer::compare).orElse(0);
            if (state.getValue(age) < max)
                return;
            for (ItemStack stack : Block.getDrops(state, world, pos, null, null, ItemStack.EMPTY))
                dropItem(context, stack);
            world.setBlockAndUpdate(pos, state.setValue(age, 0));
            return;
        }
    }
}
