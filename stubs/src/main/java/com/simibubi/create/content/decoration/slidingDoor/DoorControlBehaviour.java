// Stand-in for Create: com.simibubi.create.content.decoration.slidingDoor.DoorControlBehaviour.
package com.simibubi.create.content.decoration.slidingDoor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** The door setting of a station. */
public class DoorControlBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DoorControlBehaviour> TYPE = new BehaviourType<>("door_control");

    public DoorControl mode = DoorControl.ALL;

    public DoorControlBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // In this stub the mode is stored by ordinal, while Create's behaviour stores the mode's
        // name.
        nbt.putInt("DoorControl", mode.ordinal());
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        mode = DoorControl.values()[Math.floorMod(nbt.getInt("DoorControl"), DoorControl.values().length)];
    }
}
