// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeySizes.
package com.simibubi.create.content.trains.bogey;

public class BogeySizes {
    public static class BogeySize {
    }
}
