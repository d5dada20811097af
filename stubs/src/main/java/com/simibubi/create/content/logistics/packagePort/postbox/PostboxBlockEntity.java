// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity.
package com.simibubi.create.content.logistics.packagePort.postbox;

import java.util.List;

import com.simibubi.create.compat.computercraft.AbstractComputerBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** A postbox by a station: the packages it holds for trains to pick up or drop off. */
public class PostboxBlockEntity extends SmartBlockEntity {
    public final ItemStackHandler inventory = new ItemStackHandler(18);
    public AbstractComputerBehaviour computerBehaviour;
    public int particlesSpawned;

    public PostboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(computerBehaviour = new AbstractComputerBehaviour(this));
    }

    /** Particles show a package moving; with no client here they are counted. */
    public void spawnParticles() {
        particlesSpawned++;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.put("Inventory", inventory.serializeNBT(registries));
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        super.read(tag, registries, clientPacket);
    }
}
