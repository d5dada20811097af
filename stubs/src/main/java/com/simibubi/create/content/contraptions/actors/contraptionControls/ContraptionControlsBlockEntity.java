// Stand-in for Create: com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlockEntity.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

public class ContraptionControlsBlockEntity {
}
