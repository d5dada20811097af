// Stand-in for Create: com.simibubi.create.content.fluids.OpenEndedPipe.
package com.simibubi.create.content.fluids;

public class OpenEndedPipe {
}
