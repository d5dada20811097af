// Stand-in for Create: com.simibubi.create.content.contraptions.chassis.StickerBlockEntity, with the joint Sable's mixin adds to it in the game.
package com.simibubi.create.content.contraptions.chassis;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * While extended, a sticker holds the block in front of it when that block is of another body, or of
 * the world with the sticker on a body: it records the held position and the joint frame (the turn
 * between the two poses and the attach point in each body's frame) when it takes hold, and applies the
 * joint each tick until it retracts or the held block goes.
 */
public class StickerBlockEntity extends SmartBlockEntity {
    private BlockPos sable$attachedPos;
    private Quaterniond sable$constraintOrientation;
    private Vector3d sable$constraintPos1;
    private Vector3d sable$constraintPos2;
    private FixedConstraintHandle joint;

    public StickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        // The client gets no work here; Create's sticker animates its extending head on the
        // client, which this stub leaves out.
        if (!(level instanceof ServerLevel))
            return;
        if (!getBlockState().getValue(StickerBlock.EXTENDED)
            || sable$attachedPos != null && level.getBlockState(sable$attachedPos).isAir()) {
            sable$attachedPos = null;
            if (joint != null)
                joint.remove();
            joint = null;
            return;
        }
        ServerSubLevel self = (ServerSubLevel) Sable.HELPER.getContaining(this);
        if (sable$attachedPos == null && !attach(self))
            return;
        sable$applyConstraint(self, (ServerSubLevel) Sable.HELPER.getContaining(level, sable$attachedPos));
    }

    /** Takes hold of the block in front, found in the world or any other body; false when there is none. */
    private boolean attach(@Nullable ServerSubLevel self) {
        Vec3 half = Vec3.atLowerCornerOf(getBlockState().getValue(StickerBlock.FACING).getNormal()).scale(0.5);
        Vec3 face = Vec3.atCenterOf(worldPosition).add(half);
        BlockPos held = Sable.HELPER.runIncludingSubLevels(level, face.add(half), false, self,
            (sub, pos) -> level.getBlockState(pos).isAir() ? null : pos.immutable());
        if (held == null)
            return false;
        SubLevel other = Sable.HELPER.getContaining(level, held);
        Quaterniond turn1 = self == null ? new Quaterniond() : new Quaterniond(self.logicalPose().orientation());
        Quaterniond turn2 = other == null ? new Quaterniond() : new Quaterniond(other.logicalPose().orientation());
        Vector3d pos1 = new Vector3d(face.x, face.y, face.z);
        Vector3d world = self == null ? new Vector3d(pos1) : self.logicalPose().transformPosition(pos1, new Vector3d());
        sable$attachedPos = held;
        sable$constraintOrientation = turn1.conjugate().mul(turn2).normalize();
        sable$constraintPos1 = pos1;
        sable$constraintPos2 = other == null ? world : other.logicalPose().transformPositionInverse(world, new Vector3d());
        return true;
    }

    /** Keeps the fixed joint between the two bodies (null for the world) in the physics pipeline, made from the stored frame. */
    private void sable$applyConstraint(@Nullable ServerSubLevel thisSubLevel, @Nullable ServerSubLevel otherSubLevel) {
        if (joint != null && joint.isValid())
            return;
        PhysicsPipeline pipeline = SubLevelPhysicsSystem.get(level).getPipeline();
        joint = otherSubLevel == null
            ? pipeline.addConstraint(null, thisSubLevel, new FixedConstraintConfiguration(sable$constraintPos2,
                sable$constraintPos1, new Quaterniond(sable$constraintOrientation).conjugate()))
            : pipeline.addConstraint(thisSubLevel, otherSubLevel, new FixedConstraintConfiguration(sable$constraintPos1,
                sable$constraintPos2, sable$constraintOrientation));
    }
}
