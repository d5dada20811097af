// Stand-in for Create: com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovement.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

public class ContraptionControlsMovement {
}
