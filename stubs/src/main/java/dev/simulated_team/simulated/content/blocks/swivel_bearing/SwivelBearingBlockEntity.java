// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity, hinges its plate's body to its own.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class SwivelBearingBlockEntity extends KineticBlockEntity {
    /** When the swivel is held still. */
    public enum LockingSetting implements INamedIconOptions {
        LOCKED_WHEN_UNPOWERED(AllIcons.I_CONFIG_LOCKED),
        UNLOCKED_WHEN_UNPOWERED(AllIcons.I_CONFIG_OPEN),
        LOCKED_ALWAYS(AllIcons.I_CONFIG_LOCKED),
        UNLOCKED_ALWAYS(AllIcons.I_CONFIG_OPEN);

        private final AllIcons icon;

        LockingSetting(AllIcons icon) {
            this.icon = icon;
        }

        @Override
        public AllIcons getIcon() {
            return this.icon;
        }

        @Override
        public String getTranslationKey() {
            return "simulated.swivel_bearing.locking." + this.name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    @Nullable
    private UUID subLevelID;
    @Nullable
    private BlockPos platePos;
    @Nullable
    private RotaryConstraintHandle handle;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new ScrollOptionBehaviour<>(LockingSetting.class, Component.literal("Locking"), this,
                new CenteredSideValueBoxTransform((state, side) -> side.getAxis() != state.getValue(SwivelBearingBlock.FACING).getAxis())));
    }

    /** The plate's sub-level. */
    @Nullable
    public UUID getSubLevelID() {
        return this.subLevelID;
    }

    public void setSubLevelID(@Nullable UUID subLevelID) {
        this.subLevelID = subLevelID;
    }

    /** The plate block in its sub-level's plot. */
    @Nullable
    public BlockPos getPlatePos() {
        return this.platePos;
    }

    public void setPlatePos(@Nullable BlockPos platePos) {
        this.platePos = platePos;
    }

    public boolean isAssembled() {
        BlockState state = this.getBlockState();
        return state.hasProperty(SwivelBearingBlock.ASSEMBLED) && state.getValue(SwivelBearingBlock.ASSEMBLED);
    }

    private Direction facing() {
        return this.getBlockState().getValue(SwivelBearingBlock.FACING);
    }

    /** Replaces the hinge to the plate's body (telling the plate its bearing); a fresh hinge when forced or when the old one is gone. */
    public void reattachConstraint(ServerSubLevel plateSubLevel, boolean force) {
        if (!force && this.handle != null && this.handle.isValid()) return;
        this.removeHandle();
        if (this.platePos == null) return;
        if (this.level != null && this.level.getBlockEntity(this.platePos) instanceof SwivelBearingPlateBlockEntity plate) {
            SubLevel own = Sable.HELPER.getContaining(this);
            plate.setParent(this.getBlockPos(), own == null ? null : own.getUniqueId());
        }
        this.attachConstraints(plateSubLevel, new Vector3d(this.platePos.getX() + 0.5, this.platePos.getY() + 0.5, this.platePos.getZ() + 0.5));
    }

    /** A hinge about the facing axis between the bearing's face and the plate's anchor. */
    private void attachConstraints(ServerSubLevel plateSubLevel, Vector3d attachPos) {
        if (!(this.level instanceof ServerLevel serverLevel)) return;
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(serverLevel);
        if (system == null) return;
        SubLevel own = Sable.HELPER.getContaining(this);
        BlockPos front = this.getBlockPos().relative(this.facing());
        Vector3d axis = new Vector3d(this.facing().getStepX(), this.facing().getStepY(), this.facing().getStepZ());
        this.handle = system.getPipeline().addConstraint(own instanceof ServerSubLevel server ? server : null, plateSubLevel,
                new RotaryConstraintConfiguration(new Vector3d(front.getX() + 0.5, front.getY() + 0.5, front.getZ() + 0.5), attachPos, axis, axis));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.subLevelID != null) tag.putUUID("SubLevel", this.subLevelID);
        if (this.platePos != null) tag.put("Plate", NbtUtils.writeBlockPos(this.platePos));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.subLevelID = tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null;
        this.platePos = NbtUtils.readBlockPos(tag, "Plate").orElse(null);
    }

    private void removeHandle() {
        if (this.handle != null && this.handle.isValid()) this.handle.remove();
        this.handle = null;
    }

    /** Removes the plate block and forgets it. */
    private void destroyPlate() {
        if (this.platePos != null && this.level != null) this.level.setBlock(this.platePos, Blocks.AIR.defaultBlockState(), 3);
        this.platePos = null;
    }
}
