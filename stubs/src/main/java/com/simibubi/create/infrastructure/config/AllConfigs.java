// Stand-in for Create: com.simibubi.create.infrastructure.config.AllConfigs.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
    private static final CServer SERVER = new CServer();

    /**
     * Values here start at their defaults and are never loaded from a config file, unlike Create.
     */
    public static CServer server() {
        return SERVER;
    }
}
