// Stand-in for Simulated: dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics, a kinetic block entity with a second kinetic part in its block.
package dev.simulated_team.simulated.util.extra_kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.network.chat.Component;

public interface ExtraKinetics {
    /** The second part, a block entity of its own at an {@link ExtraBlockPos}. */
    KineticBlockEntity getExtraKinetics();

    /** Whether the two parts are connected to each other. */
    boolean shouldConnectExtraKinetics();

    /** The tag key the second part is saved under. */
    String getExtraKineticsSaveName();

    /** The second part itself. */
    interface ExtraKineticsBlockEntity {
        KineticBlockEntity getParentBlockEntity();

        Component getKey();
    }
}
