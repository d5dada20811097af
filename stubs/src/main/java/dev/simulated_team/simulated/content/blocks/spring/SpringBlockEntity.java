// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity, one end of a spring pair.
package dev.simulated_team.simulated.content.blocks.spring;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class SpringBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    @Nullable
    private UUID partnerSubLevelID;
    @Nullable
    private BlockPos partnerPos;
    private boolean controller;

    public SpringBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The pairing is kept in the saved data: the partner's sub-level and position, and which end controls. */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.partnerSubLevelID != null) tag.putUUID("PartnerSubLevel", this.partnerSubLevelID);
        if (this.partnerPos != null) tag.put("PartnerPos", NbtUtils.writeBlockPos(this.partnerPos));
        tag.putBoolean("Controller", this.controller);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.partnerSubLevelID = tag.hasUUID("PartnerSubLevel") ? tag.getUUID("PartnerSubLevel") : null;
        this.partnerPos = NbtUtils.readBlockPos(tag, "PartnerPos").orElse(null);
        this.controller = tag.getBoolean("Controller");
    }

    @Nullable
    public UUID getPartnerSubLevelID() {
        return this.partnerSubLevelID;
    }

    /** The controlling end of a pair drives the spring. */
    public boolean isController() {
        return this.controller;
    }

    /** The block's centre in its plot. */
    public Vector3d getCenter() {
        BlockPos pos = this.getBlockPos();
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** The spring at the other end, when its sub-level is loaded in this level. */
    @Nullable
    public SpringBlockEntity getPairedSpring() {
        if (this.partnerPos == null || this.level == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(this.level);
        if (this.partnerSubLevelID != null && (container == null || container.getSubLevel(this.partnerSubLevelID) == null)) return null;
        return this.level.getBlockEntity(this.partnerPos) instanceof SpringBlockEntity partner ? partner : null;
    }
}
