// Stand-in for Aeronautics: dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity, a bearing spinning a propeller.
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PropellerBearingBlockEntity extends KineticBlockEntity {
    /** Thrust per RPM and airflow per RPM of the attached blades. */
    private double thrustPerRpm;
    private double airflowPerRpm;

    public PropellerBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The propeller's speed, in RPM. */
    public float getRotationSpeed() {
        return this.getSpeed();
    }

    public double getThrust() {
        return this.getSpeed() * this.thrustPerRpm;
    }

    public double getAirflow() {
        return this.getSpeed() * this.airflowPerRpm;
    }
}
