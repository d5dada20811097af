// Stand-in for Create: com.simibubi.create.compat.computercraft.AbstractComputerBehaviour.
package com.simibubi.create.compat.computercraft;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.compat.computercraft.events.ComputerEvent;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

/** Links a block to attached computers; events wait here until a computer takes them. */
public class AbstractComputerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<AbstractComputerBehaviour> TYPE = new BehaviourType<>("computer");

    public final List<ComputerEvent> pending = new ArrayList<>();

    public AbstractComputerBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public void prepareComputerEvent(ComputerEvent event) {
        pending.add(event);
    }
}
