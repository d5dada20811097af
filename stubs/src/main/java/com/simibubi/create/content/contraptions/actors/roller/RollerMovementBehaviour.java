// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.roller;

public class RollerMovementBehaviour {
}
