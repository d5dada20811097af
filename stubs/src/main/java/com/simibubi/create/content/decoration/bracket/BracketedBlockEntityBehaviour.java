// Stand-in for Create: com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour.
package com.simibubi.create.content.decoration.bracket;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/** A bracket fitted to a pipe or shaft: the bracket block's state, or none. */
public class BracketedBlockEntityBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<BracketedBlockEntityBehaviour> TYPE = new BehaviourType<>("bracket");

    /**
     * In this stub the bracket is set only by read, while Create's behaviour also lets a bracket
     * be applied and removed in play.
     */
    private BlockState bracket;

    public BracketedBlockEntityBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public BlockState getBracket() {
        return bracket;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (bracket != null)
            nbt.put("Bracket", NbtUtils.writeBlockState(bracket));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        bracket = nbt.contains("Bracket")
            ? NbtUtils.readBlockState(blockEntity.getLevel() == null ? null
                : blockEntity.getLevel().holderLookup(net.minecraft.core.registries.Registries.BLOCK), nbt.getCompound("Bracket"))
            : null;
    }
}
