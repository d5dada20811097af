// Stand-in for Create: com.simibubi.create.content.decoration.slidingDoor.DoorControl.
package com.simibubi.create.content.decoration.slidingDoor;

public class DoorControl {
}
