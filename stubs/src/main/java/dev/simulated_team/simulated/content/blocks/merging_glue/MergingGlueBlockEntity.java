// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity, one half of a glue pair that pulls two bodies together and welds them.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class MergingGlueBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    private int ageTicks;
    private boolean isController;
    private boolean hasControllingValues;
    @Nullable
    private BlockPos partnerPosition;
    private Rotation endRotation = Rotation.NONE;
    private Vector3d startPartnerPosition = new Vector3d();
    private Vector3d endPartnerPosition = new Vector3d();
    private Quaterniond startPartnerOrientation = new Quaterniond();
    private Quaterniond endPartnerOrientation = new Quaterniond();
    @Nullable
    private FixedConstraintHandle lastConstraintHandle;

    public MergingGlueBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        this.ageTicks++;
    }

    /** The controlling glue keeps its pair welded once the partner has arrived; the weld is kept in lastConstraintHandle. */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!this.isController || this.lastConstraintHandle == null || this.lastConstraintHandle.isValid()) return;
        this.lastConstraintHandle = null;
    }

    /** The glue block across the seam, if it is loaded. */
    @Nullable
    public MergingGlueBlockEntity getPartnerGlue() {
        if (this.partnerPosition == null || this.level == null) return null;
        return this.level.getBlockEntity(this.partnerPosition) instanceof MergingGlueBlockEntity partner ? partner : null;
    }

    /** This glue takes control of the pair; the partner follows it. */
    public void startControlling(MergingGlueBlockEntity partner) {
        this.isController = true;
        this.partnerPosition = partner.getBlockPos();
        partner.partnerPosition = this.getBlockPos();
        partner.isController = false;
        this.hasControllingValues = false;
    }

    /** The glue face's centre (the block centre), written into dest. */
    public Vector3d getCenter(Vector3d dest) {
        BlockPos pos = this.getBlockPos();
        return dest.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** Breaks the glue: the weld goes and the glue block is removed. */
    private void breakGlue() {
        this.removeConstraint();
        if (this.level != null) this.level.destroyBlock(this.getBlockPos(), false);
    }

    /** Puts this glue's body into the partner's body; the pair is finished with. */
    private void disassembleToPartner(Rotation rotation) {
        MergingGlueBlockEntity partner = this.getPartnerGlue();
        SubLevel own = Sable.HELPER.getContaining(this);
        if (partner != null && own != null && this.level != null) {
            SimAssemblyHelper.disassembleSubLevel(this.level, own, this.getBlockPos(), partner.getBlockPos().relative(partner.facing()), rotation, true);
        }
        this.removeConstraint();
    }

    private Direction facing() {
        BlockState state = this.getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    public void removeConstraint() {
        if (this.lastConstraintHandle != null) {
            if (this.lastConstraintHandle.isValid()) this.lastConstraintHandle.remove();
            this.lastConstraintHandle = null;
        }
    }
}
