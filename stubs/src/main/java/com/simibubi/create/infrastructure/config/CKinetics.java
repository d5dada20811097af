// Stand-in for Create: com.simibubi.create.infrastructure.config.CKinetics.
package com.simibubi.create.infrastructure.config;

public class CKinetics {
    public final ConfigValue<Integer> maxRotationSpeed = new ConfigValue<>(256);
}
