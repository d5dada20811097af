// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T> {
}
