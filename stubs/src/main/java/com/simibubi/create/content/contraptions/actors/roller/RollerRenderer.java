// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerRenderer.
package com.simibubi.create.content.contraptions.actors.roller;

public class RollerRenderer {
}
