// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem.
package com.simibubi.create.content.kinetics.simpleRelays;

public class CogwheelBlockItem {
    public static class IntegratedLargeCogHelper {
    }
    public static class IntegratedSmallCogHelper {
    }
}
