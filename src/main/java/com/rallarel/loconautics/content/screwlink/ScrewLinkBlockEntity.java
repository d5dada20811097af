/*
 * Ties a block to one screw-link strand held in the level's ScrewLinkStrandManager. Each server
 * tick makes sure that strand exists, creating one anchored at this block as end A when needed.
 * The block's attachment point follows its facing. decouple clears the strand's B end in place.
 * The strand id is saved to NBT, but it is dropped when the block is read from saved data during
 * template placement.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.StrandHolder;
import com.rallarel.loconautics.common.strand.StrandTemplates;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ScrewLinkBlockEntity extends SmartBlockEntity implements StrandHolder {

    /**
     * Anchor in block-local coordinates for a north-facing block: centred horizontally, three
     * quarters of the way up.
     */
    private static final Vec3 ANCHOR_NORTH = new Vec3(0.5, 0.75, 0.5);

    @Nullable
    private UUID strandId;

    public ScrewLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide)
            return;
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(level);
        if (strands == null)
            return;

        // Also covers an id the manager no longer knows. A new strand gets a random id, the
        // containing sub-level's id (or null), and this block's position as end A.
        if (strandId == null || strands.get(strandId) == null) {
            SubLevel sub = Sable.HELPER.getContaining(this);
            ScrewLinkStrand strand = strands.create(new ScrewLinkStrand(UUID.randomUUID(),
                    sub == null ? null : sub.getUniqueId(), getBlockPos()));
            setStrandId(strand.id);
        }
    }

    @Nullable
    public UUID getStrandId() {
        return strandId;
    }

    public void setStrandId(@Nullable UUID id) {
        this.strandId = id;
        // Marks the block entity changed so the new id gets saved.
        setChanged();
    }

    @Override
    public Vec3 getAttachmentPoint() {
        // Falls back to north if the state has no FACING property.
        Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? getBlockState().getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        Vec3 local = rotateToFacing(ANCHOR_NORTH, facing);
        // Adds the rotated offset to the block's lower corner, giving a point in the coordinates
        // of the level the block sits in.
        return Vec3.atLowerCornerOf(getBlockPos()).add(local);
    }

    /**
     * Returns true only when a coupled strand was found and its B end cleared. A is kept, so the
     * strand stays attached to this block.
     */
    public boolean decouple() {
        if (level == null || strandId == null)
            return false;
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(level);
        if (strands == null)
            return false;
        ScrewLinkStrand strand = strands.get(strandId);
        if (strand == null || !strand.isCoupled())
            return false;
        strand.subB = null;
        strand.localB = null;
        strands.touch();
        return true;
    }

    /**
     * Rotates the north-facing local point about the block centre. With the current anchor at x =
     * z = 0.5, every facing returns the same point.
     */
    private static Vec3 rotateToFacing(Vec3 north, Direction facing) {
        return switch (facing) {
            case NORTH -> north;
            case SOUTH -> new Vec3(1 - north.x, north.y, 1 - north.z);
            case EAST -> new Vec3(1 - north.z, north.y, north.x);
            case WEST -> new Vec3(north.z, north.y, 1 - north.x);
            default -> north;
        };
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (strandId != null)
            tag.putUUID("Strand", strandId);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Client packets always keep the id. Saved data being placed as a template drops it, so
        // the copy does not share the original's strand and tick makes a new one.
        this.strandId = (tag.hasUUID("Strand") && (clientPacket || !StrandTemplates.isPlacing()))
                ? tag.getUUID("Strand") : null;
    }
}
