// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity, a thruster that runs on stored energy.
package dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Nothing here charges it (no energy network is rebuilt), so it holds what it was built with: none. */
public class IonThrusterBlockEntity extends AbstractThrusterBlockEntity {
    /** Energy a tick at full power takes, in FE. */
    private static final int FULL_POWER_FE = 40;
    private static final int CAPACITY_FE = 10000;

    private int energy;

    public IonThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected boolean consume(float power) {
        int cost = (int) Math.ceil(FULL_POWER_FE * power);
        if (this.energy < cost) {
            return false;
        }
        this.energy -= cost;
        return true;
    }

    public int getEnergyStoredFe() {
        return this.energy;
    }

    public int getEnergyCapacity() {
        return CAPACITY_FE;
    }
}
