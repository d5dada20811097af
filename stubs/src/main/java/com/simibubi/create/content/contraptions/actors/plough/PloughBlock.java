// Stand-in for Create: com.simibubi.create.content.contraptions.actors.plough.PloughBlock.
package com.simibubi.create.content.contraptions.actors.plough;

public class PloughBlock {
}
