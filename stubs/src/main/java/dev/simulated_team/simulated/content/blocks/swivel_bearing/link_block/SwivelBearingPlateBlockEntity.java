// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity, knows its bearing.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class SwivelBearingPlateBlockEntity extends SmartBlockEntity {
    /** The bearing block, in its own sub-level's plot. */
    @Nullable
    private BlockPos parent;
    @Nullable
    private UUID parentSubLevelId;

    public SwivelBearingPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The bearing this plate hangs from, told by the bearing when it joins the plate's body. */
    public void setParent(BlockPos parent, @Nullable UUID parentSubLevelId) {
        this.parent = parent;
        this.parentSubLevelId = parentSubLevelId;
        this.setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.parent != null) tag.put("Parent", NbtUtils.writeBlockPos(this.parent));
        if (this.parentSubLevelId != null) tag.putUUID("ParentSubLevel", this.parentSubLevelId);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.parent = NbtUtils.readBlockPos(tag, "Parent").orElse(null);
        this.parentSubLevelId = tag.hasUUID("ParentSubLevel") ? tag.getUUID("ParentSubLevel") : null;
    }
}
