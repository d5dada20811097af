// Stand-in for Create: com.simibubi.create.content.fluids.pipes.EncasedPipeBlock.
package com.simibubi.create.content.fluids.pipes;

public class EncasedPipeBlock {
}
