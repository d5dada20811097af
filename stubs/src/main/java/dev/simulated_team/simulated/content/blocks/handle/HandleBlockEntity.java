// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity, a handle on a body, joined to the player holding it.
package dev.simulated_team.simulated.content.blocks.handle;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class HandleBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    /** How far from the handle a player can keep hold of it. */
    private static final double REACH = 6.0;

    /** A player's hold on the handle: a joint from the player's hand to the handle. */
    public class HandleConstraint {
        private final UUID playerId;
        private final FreeConstraintHandle joint;

        HandleConstraint(UUID playerId, FreeConstraintHandle joint) {
            this.playerId = playerId;
            this.joint = joint;
        }

        /** Each physics step: the hold lets go once the player is gone or out of reach. */
        public void physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle) {
            Player player = subLevel.getLevel().getPlayerByUUID(this.playerId);
            Vec3 handleWorld = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(HandleBlockEntity.this.getBlockPos()));
            if (player == null || !this.joint.isValid() || player.getEyePosition().distanceTo(handleWorld) > REACH) this.removeJoint();
        }

        public void removeJoint() {
            this.joint.remove();
            if (HandleBlockEntity.this.constraint == this) HandleBlockEntity.this.constraint = null;
        }
    }

    @Nullable
    private HandleConstraint constraint;

    public HandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The player takes hold: a joint from the player's eyes to the handle, replacing any earlier hold. */
    public void grab(Player player) {
        if (this.constraint != null) this.constraint.removeJoint();
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(this.level);
        if (system == null || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel body)) return;
        Vec3 eyes = player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(this.getBlockPos());
        FreeConstraintHandle joint = system.getPipeline().addConstraint(null, body,
                new FreeConstraintConfiguration(new Vector3d(eyes.x, eyes.y, eyes.z), new Vector3d(center.x, center.y, center.z), new Quaterniond()));
        if (joint != null) this.constraint = new HandleConstraint(player.getUUID(), joint);
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (this.constraint != null) this.constraint.physicsTick(subLevel, handle);
    }
}
