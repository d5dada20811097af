// Stand-in for Create: com.simibubi.create.content.decoration.slidingDoor.DoorControl.
package com.simibubi.create.content.decoration.slidingDoor;

import net.minecraft.core.Direction;

/** Which train doors a station opens: all, none, or those on one side. */
public enum DoorControl {
    ALL, NORTH, EAST, SOUTH, WEST, NONE;

    public boolean matches(Direction doorDirection) {
        return switch (this) {
            case ALL -> true;
            case NONE -> false;
            case NORTH -> doorDirection == Direction.NORTH;
            case EAST -> doorDirection == Direction.EAST;
            case SOUTH -> doorDirection == Direction.SOUTH;
            case WEST -> doorDirection == Direction.WEST;
        };
    }
}
