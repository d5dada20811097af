// Stand-in for Create: com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlockEntity.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Contraption controls: a filter naming the actors, and whether they are switched off. */
public class ContraptionControlsBlockEntity extends SmartBlockEntity {
    public FilteringBehaviour filtering;
    public boolean disabled;

    public ContraptionControlsBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(filtering = new FilteringBehaviour(this));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean("Disabled", disabled);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        disabled = tag.getBoolean("Disabled");
        super.read(tag, registries, clientPacket);
    }
}
