// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity, a thruster whose power follows redstone.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Each tick the power is the redstone signal's share; the thruster pushes while it can pay for that power. */
public abstract class AbstractThrusterBlockEntity extends SmartBlockEntity {
    /** Thrust at full power, in thrust units. */
    private static final double FULL_THRUST = 20000;

    private float power;
    private double thrust;

    protected AbstractThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        this.power = this.level.getBestNeighborSignal(this.worldPosition) / 15f;
        this.thrust = this.power > 0 && this.consume(this.power) ? this.power * FULL_THRUST : 0;
    }

    /** Takes what a tick at this power costs; false when there is not enough. */
    protected abstract boolean consume(float power);

    public int getFuelAmountMb() {
        return 0;
    }

    /** No tank: a thruster that runs on something else holds no fuel. */
    public int getFuelCapacityMb() {
        return 0;
    }

    public float getPower() {
        return this.power;
    }

    public double getCurrentThrust() {
        return this.thrust;
    }
}
