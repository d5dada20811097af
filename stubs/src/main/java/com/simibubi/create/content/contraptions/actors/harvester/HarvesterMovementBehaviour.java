// Stand-in for Create: com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.harvester;

public class HarvesterMovementBehaviour {
}
