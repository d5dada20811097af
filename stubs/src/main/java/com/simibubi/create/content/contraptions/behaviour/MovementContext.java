// Stand-in for Create: com.simibubi.create.content.contraptions.behaviour.MovementContext.
package com.simibubi.create.content.contraptions.behaviour;

public class MovementContext {
}
