// Stand-in for Create: com.simibubi.create.api.behaviour.movement.MovementBehaviour.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.level.block.Block;

/** What an actor block does while its contraption moves. */
public interface MovementBehaviour {
    SimpleRegistry<Block, MovementBehaviour> REGISTRY = new SimpleRegistry<>();
}
