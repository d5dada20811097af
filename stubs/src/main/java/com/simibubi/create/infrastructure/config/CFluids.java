// Stand-in for Create: com.simibubi.create.infrastructure.config.CFluids.
package com.simibubi.create.infrastructure.config;

public class CFluids {
    public final ConfigValue<Integer> mechanicalPumpRange = new ConfigValue<>(16);
}
