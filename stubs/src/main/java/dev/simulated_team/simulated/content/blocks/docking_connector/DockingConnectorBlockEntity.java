// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity, extends to meet another connector and locks onto it.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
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
