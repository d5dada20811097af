// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity, one half of a glue pair that pulls two bodies together and merges them.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A glue sits in the cell before its body's face and faces into the block it sticks to. The controlling glue eases the
 * partner's body over {@link #PULL_TICKS} ticks until each glue's cell meets the other's body block, then, once the
 * pair has settled, puts the lighter body's blocks into the heavier body (or into the world) and the glue goes.
 */
public class MergingGlueBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    /** Ticks the pull eases over. */
    private static final double PULL_TICKS = 10.0;
    /** The age past which the pulled pair is merged. */
    private static final int MERGE_AGE = 12;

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

    /** The controller sets the pull up on its first tick and merges the pair once the pull has settled. */
    @Override
    public void tick() {
        super.tick();
        this.ageTicks++;
        if (!this.isController || !(this.level instanceof ServerLevel)) return;
        MergingGlueBlockEntity partner = this.getPartnerGlue();
        if (partner == null) return;
        if (!this.hasControllingValues) this.setControllingValues(partner);
        if (this.ageTicks <= MERGE_AGE) return;
        SubLevel own = Sable.HELPER.getContaining(this);
        SubLevel other = Sable.HELPER.getContaining(partner);
        // The lighter body goes into the heavier; a body glued to the world goes into the world.
        boolean ownGoes = own != null && (other == null || own instanceof ServerSubLevel ownBody && other instanceof ServerSubLevel otherBody
                && otherBody.getMassTracker().getMass() >= ownBody.getMassTracker().getMass());
        this.breakGlue();
        if (ownGoes) this.disassembleToPartner(this.endRotation);
        else partner.disassembleToPartner(inverse(this.endRotation));
    }

    /** Where the partner glue stands now and where it ends (the block this glue sticks to), in this glue's body's frame. */
    private void setControllingValues(MergingGlueBlockEntity partner) {
        SubLevel own = Sable.HELPER.getContaining(this);
        SubLevel other = Sable.HELPER.getContaining(partner);
        Vector3d partnerWorld = partner.getCenter(new Vector3d());
        if (other != null) other.logicalPose().transformPosition(partnerWorld);
        this.startPartnerPosition = own == null ? partnerWorld : own.logicalPose().transformPositionInverse(partnerWorld);
        BlockPos stuckTo = this.getBlockPos().relative(this.facing());
        this.endPartnerPosition = new Vector3d(stuckTo.getX() + 0.5, stuckTo.getY() + 0.5, stuckTo.getZ() + 0.5);
        Quaterniond ownRot = own == null ? new Quaterniond() : new Quaterniond(own.logicalPose().orientation());
        Quaterniond otherRot = other == null ? new Quaterniond() : new Quaterniond(other.logicalPose().orientation());
        this.startPartnerOrientation = ownRot.conjugate().mul(otherRot);
        // The quarter turn that brings the partner's face against this one's.
        this.endRotation = Rotation.NONE;
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(this.facing()) == partner.facing().getOpposite()) this.endRotation = rotation;
        }
        this.endPartnerOrientation = new Quaterniond().rotationY(-yaw(this.endRotation));
        this.hasControllingValues = true;
    }

    /** The angle about Y that turns a direction as the rotation does. */
    private static double yaw(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> -Math.PI / 2;
            case CLOCKWISE_180 -> Math.PI;
            case COUNTERCLOCKWISE_90 -> Math.PI / 2;
        };
    }

    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    /** Each physics step of the controller's body, the partner's body is put on the eased path to its meeting pose. */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!this.isController || !this.hasControllingValues) return;
        MergingGlueBlockEntity partner = this.getPartnerGlue();
        if (partner == null || !(Sable.HELPER.getContaining(partner) instanceof ServerSubLevel other) || other == subLevel) return;
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(subLevel.getLevel());
        if (system == null) return;
        double t = Mth.clamp((this.ageTicks + system.getPartialPhysicsTick()) / PULL_TICKS, 0.0, 1.0);
        double ease = t * t * (3 - 2 * t);
        Vector3d relPos = this.startPartnerPosition.lerp(this.endPartnerPosition, ease, new Vector3d());
        Quaterniond relRot = this.startPartnerOrientation.slerp(this.endPartnerOrientation, ease, new Quaterniond());
        Pose3d own = subLevel.logicalPose();
        Quaterniond rot = new Quaterniond(own.orientation()).mul(relRot);
        Vector3d meet = own.transformPosition(relPos, new Vector3d());
        Vector3d pos = meet.sub(rot.transform(partner.getCenter(new Vector3d()).sub(other.logicalPose().rotationPoint())));
        PhysicsPipeline pipeline = system.getPipeline();
        pipeline.teleport(other, pos, rot);
        pipeline.resetVelocity(other);
    }

    /** The glue block across the seam, if it is loaded. */
    @Nullable
    public MergingGlueBlockEntity getPartnerGlue() {
        if (this.partnerPosition == null || this.level == null) return null;
        return this.level.getBlockEntity(this.partnerPosition) instanceof MergingGlueBlockEntity partner ? partner : null;
    }

    /** This glue takes control of the pair; the partner follows it. The pull starts over. */
    public void startControlling(MergingGlueBlockEntity partner) {
        this.isController = true;
        this.partnerPosition = partner.getBlockPos();
        partner.partnerPosition = this.getBlockPos();
        partner.isController = false;
        this.hasControllingValues = false;
        this.ageTicks = 0;
    }

    /** The glue's centre (the block centre), written into dest. */
    public Vector3d getCenter(Vector3d dest) {
        BlockPos pos = this.getBlockPos();
        return dest.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** Breaks the glue: the weld goes and this glue stops pulling. */
    private void breakGlue() {
        this.removeConstraint();
        this.isController = false;
    }

    /**
     * Puts this glue's body into the partner's body (or into the world when the partner is in it): this glue's cell
     * lands on the block the partner sticks to, turned by rotation. Both glue blocks are used up and do not go along.
     */
    private void disassembleToPartner(Rotation rotation) {
        MergingGlueBlockEntity partner = this.getPartnerGlue();
        if (partner == null || this.level == null) return;
        SubLevel own = Sable.HELPER.getContaining(this);
        BlockPos goal = partner.getBlockPos().relative(partner.facing());
        this.removeConstraint();
        partner.removeConstraint();
        this.level.setBlock(partner.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        this.level.setBlock(this.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        if (own != null) SimAssemblyHelper.disassembleSubLevel(this.level, own, this.getBlockPos(), goal, rotation, true);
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

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.partnerPosition != null) tag.put("Partner", NbtUtils.writeBlockPos(this.partnerPosition));
        tag.putBoolean("Controller", this.isController);
        tag.putInt("Age", this.ageTicks);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.partnerPosition = NbtUtils.readBlockPos(tag, "Partner").orElse(null);
        this.isController = tag.getBoolean("Controller");
        this.ageTicks = tag.getInt("Age");
    }
}
