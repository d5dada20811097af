// Stand-in for Create: com.simibubi.create.infrastructure.config.AllConfigs.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
}
