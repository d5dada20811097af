// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity, extends to meet another connector and locks onto it.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public class DockingConnectorBlockEntity extends SmartBlockEntity {
    /** How far the tip sticks out past the block face when extended. */
    private static final double EXTENSION = 0.5;
    /** How close two extended tips must come to lock. */
    private static final double REACH = 0.5;
    /** Two facings at or below this dot face each other. */
    private static final double OPPOSED = -0.9;

    @Nullable
    public UUID otherConnectorSubLevelId;
    @Nullable
    private BlockPos otherConnectorPos;
    private boolean extended;
    private boolean locked;

    public DockingConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Powered, the connector extends; an extended connector with no partner locks onto an extended,
     * free connector of another body (or of the world) whose tip is within reach and faces it.
     * Unpowered, or when the partner is gone, retracted or latched elsewhere, it lets go.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level == null || this.level.isClientSide) return;
        BlockState state = this.getBlockState();
        this.extended = state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED);
        if (this.otherConnectorPos != null) {
            DockingConnectorBlockEntity other = this.getOtherConnector();
            if (!this.extended || other == null || !other.extended || !this.worldPosition.equals(other.otherConnectorPos))
                this.release();
            return;
        }
        if (!this.extended) return;
        DockingConnectorBlockEntity other = this.facingConnectorInReach();
        if (other != null) {
            this.lockOnto(other);
            other.lockOnto(this);
        }
    }

    private void lockOnto(DockingConnectorBlockEntity other) {
        SubLevel body = Sable.HELPER.getContaining(other);
        this.otherConnectorPos = other.getBlockPos();
        this.otherConnectorSubLevelId = body == null ? null : body.getUniqueId();
        this.locked = true;
        this.setChanged();
    }

    private void release() {
        this.otherConnectorPos = null;
        this.otherConnectorSubLevelId = null;
        this.locked = false;
        this.setChanged();
    }

    @Nullable
    private DockingConnectorBlockEntity facingConnectorInReach() {
        SubLevel own = Sable.HELPER.getContaining(this);
        Vec3 tip = this.worldTip();
        Vec3 facing = this.worldFacing();
        List<SubLevel> frames = new ArrayList<>(Sable.HELPER.getAllIntersecting(this.level, new BoundingBox3d(
                tip.x - 1.5, tip.y - 1.5, tip.z - 1.5, tip.x + 1.5, tip.y + 1.5, tip.z + 1.5)));
        frames.add(null);
        for (SubLevel frame : frames) {
            if (frame == own) continue;
            Vec3 local = frame == null ? tip : frame.logicalPose().transformPositionInverse(tip);
            BlockPos at = BlockPos.containing(local);
            for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                if (this.level.getBlockEntity(pos) instanceof DockingConnectorBlockEntity other && other.extended
                        && other.otherConnectorPos == null && other.worldTip().distanceTo(tip) <= REACH
                        && other.worldFacing().dot(facing) <= OPPOSED)
                    return other;
            }
        }
        return null;
    }

    private Vec3 worldTip() {
        SubLevel body = Sable.HELPER.getContaining(this);
        return body == null ? this.getTipPosition() : body.logicalPose().transformPosition(this.getTipPosition());
    }

    private Vec3 worldFacing() {
        Vec3 normal = Vec3.atLowerCornerOf(this.facing().getNormal());
        SubLevel body = Sable.HELPER.getContaining(this);
        return body == null ? normal : body.logicalPose().transformNormal(normal);
    }

    private Direction facing() {
        BlockState state = this.getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    /** The tip in the connector's plot: the face centre, pushed out while extended. */
    public Vec3 getTipPosition() {
        Vec3 normal = Vec3.atLowerCornerOf(this.facing().getNormal());
        return this.getBlockPos().getCenter().add(normal.scale(0.5 + (this.extended ? EXTENSION : 0.0)));
    }

    /** The block's turn from facing up to its facing. */
    public Quaterniondc getOrientation() {
        Vec3 n = Vec3.atLowerCornerOf(this.facing().getNormal());
        return new Quaterniond().rotationTo(0, 1, 0, n.x, n.y, n.z);
    }

    public boolean isExtended() {
        return this.extended;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean hasOtherConnector() {
        return this.otherConnectorPos != null;
    }

    @Nullable
    public DockingConnectorBlockEntity getOtherConnector() {
        if (this.otherConnectorPos == null || this.level == null) return null;
        return this.level.getBlockEntity(this.otherConnectorPos) instanceof DockingConnectorBlockEntity other ? other : null;
    }
}
