// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity.
package com.simibubi.create.content.contraptions.actors.roller;

public class RollerBlockEntity {
}
