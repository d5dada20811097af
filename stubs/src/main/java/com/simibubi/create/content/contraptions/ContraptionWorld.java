// Stand-in for Create: com.simibubi.create.content.contraptions.ContraptionWorld.
package com.simibubi.create.content.contraptions;

public class ContraptionWorld {
}
