// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatBlock.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class SeatBlock extends Block {
    public SeatBlock(Properties properties) {
        super(properties);
    }

    /** Puts a seat entity on the block and the entity onto the seat's spot (riding is not modelled here). */
    public static void sitDown(Level world, BlockPos pos, Entity entity) {
        if (world.isClientSide)
            return;
        SeatEntity seat = new SeatEntity(world, pos);
        world.addFreshEntity(seat);
        entity.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }
}
