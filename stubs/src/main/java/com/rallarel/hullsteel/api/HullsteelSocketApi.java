// Stand-in for Hullsteel: com.rallarel.hullsteel.api.HullsteelSocketApi, where another mod installs its socket integration.
package com.rallarel.hullsteel.api;

import org.jetbrains.annotations.Nullable;

public final class HullsteelSocketApi {
    private static @Nullable SocketIntegration integration;

    private HullsteelSocketApi() {
    }

    /** Installs the integration every fluid hatch answers to from now on. */
    public static void install(SocketIntegration socketIntegration) {
        integration = socketIntegration;
    }

    /** The installed integration, or null when none is. */
    public static @Nullable SocketIntegration integration() {
        return integration;
    }
}
