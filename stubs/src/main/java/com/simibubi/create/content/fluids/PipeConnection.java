// Stand-in for Create: com.simibubi.create.content.fluids.PipeConnection.
package com.simibubi.create.content.fluids;

public class PipeConnection {
    public static class Flow {
    }
}
