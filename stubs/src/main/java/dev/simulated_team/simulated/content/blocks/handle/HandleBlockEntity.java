// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity, a handle players hold to pull its body.
package dev.simulated_team.simulated.content.blocks.handle;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HandleBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    /** One player holding the handle. */
    public static class HandleConstraint {
        private final UUID playerId;
        private boolean jointLive = true;

        public HandleConstraint(UUID playerId) {
            this.playerId = playerId;
        }

        /** Lets go: the pull stops. */
        public void removeJoint() {
            this.jointLive = false;
        }

        /** The pull towards the player is a joint the physics system keeps; here it is only kept alive or dropped. */
        public void physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle) {
            if (!handle.isValid()) this.removeJoint();
        }
    }

    private final Map<UUID, HandleConstraint> holders = new HashMap<>();

    public HandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        for (HandleConstraint constraint : this.holders.values()) constraint.physicsTick(subLevel, handle);
        this.holders.values().removeIf(c -> !c.jointLive);
    }
}
