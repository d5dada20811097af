// Stand-in for Aeronautics: dev.eriksonn.aeronautics.config.AeroConfig, the settings the mod reads.
package dev.eriksonn.aeronautics.config;

import java.util.function.Supplier;

public final class AeroConfig {
    /**
     * Both limits are fixed at 1000 here, while Aeronautics reads them from its server config.
     */
    public static final class Blocks {
        /** Most hot air a burner puts out. */
        public final Supplier<Integer> hotAirBurnerMaxHotAir = () -> 1000;
        /** Most hot air a steam vent puts out. */
        public final Supplier<Integer> steamVentMaxHotAir = () -> 1000;
    }

    public static final class Server {
        public final Blocks blocks = new Blocks();
    }

    private static final Server SERVER = new Server();

    private AeroConfig() {
    }

    public static Server server() {
        return SERVER;
    }
}
