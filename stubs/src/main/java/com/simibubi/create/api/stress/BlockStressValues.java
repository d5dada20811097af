// Stand-in for Create: com.simibubi.create.api.stress.BlockStressValues.
package com.simibubi.create.api.stress;

public class BlockStressValues {
    public static class GeneratedRpm {
    }
}
