// Stand-in for Create: com.simibubi.create.api.behaviour.movement.MovementBehaviour.
package com.simibubi.create.api.behaviour.movement;

public interface MovementBehaviour {
}
