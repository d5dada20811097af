// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType.
package com.simibubi.create.foundation.blockEntity.behaviour;

/** A key for one kind of behaviour on a smart block entity. */
public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }

    public BehaviourType() {
        this("");
    }

}
