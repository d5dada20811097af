// Stand-in for Create: com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

public class HarvesterMovementBehaviour implements MovementBehaviour {
}
