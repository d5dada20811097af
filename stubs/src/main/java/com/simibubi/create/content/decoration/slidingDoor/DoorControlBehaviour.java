// Stand-in for Create: com.simibubi.create.content.decoration.slidingDoor.DoorControlBehaviour.
package com.simibubi.create.content.decoration.slidingDoor;

public class DoorControlBehaviour {
}
