// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BlockEntityBehaviour {
}
