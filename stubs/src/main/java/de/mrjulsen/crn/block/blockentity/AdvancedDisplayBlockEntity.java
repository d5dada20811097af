// Stand-in for Create Railways Navigator: de.mrjulsen.crn.block.blockentity.AdvancedDisplayBlockEntity, a display that shows a train's data.
package de.mrjulsen.crn.block.blockentity;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AdvancedDisplayBlockEntity extends BlockEntity {
    /** The train whose data the display shows; none for a display off any train. */
    private UUID trainId;

    public AdvancedDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The block's tick, in the world: a display standing in the world shows no train. */
    public void tick() {
    }

    /** The tick of a display moved by a contraption: on a train's carriage, it shows that train. */
    public void contraptionTick(Level level, BlockPos pos, BlockState state, Contraption contraption) {
        if (contraption instanceof CarriageContraption carriage && carriage.entity != null) {
            this.trainId = carriage.entity.trainId;
        }
    }
}
