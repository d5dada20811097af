// Stand-in for Simulated: dev.simulated_team.simulated.service.SimConfigService, the settings the mod reads.
package dev.simulated_team.simulated.service;

import java.util.function.Supplier;

public class SimConfigService {
    public static final SimConfigService INSTANCE = new SimConfigService();

    public static class Assembly {
        /** How far (in blocks) honey glue reaches past the blocks it joins. */
        public final Supplier<Integer> honeyGlueRange = () -> 1;
    }

    public static class Server {
        public final Assembly assembly = new Assembly();
    }

    private final Server server = new Server();

    public Server server() {
        return this.server;
    }
}
