// Stand-in for Create: com.simibubi.create.content.fluids.pipes.IAxisPipe.
package com.simibubi.create.content.fluids.pipes;

public class IAxisPipe {
}
