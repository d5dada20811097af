// Stand-in for Create: com.simibubi.create.infrastructure.config.CEquipment.
package com.simibubi.create.infrastructure.config;

public class CEquipment {
    public final ConfigValue<Integer> placementAssistRange = new ConfigValue<>(12);
}
