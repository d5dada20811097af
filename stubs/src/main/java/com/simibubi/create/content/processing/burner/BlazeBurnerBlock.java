// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerBlock.
package com.simibubi.create.content.processing.burner;

public class BlazeBurnerBlock {
    public static class HeatLevel {
    }
}
