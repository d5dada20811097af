// Stand-in for ComputerCraft: dan200.computercraft.api.ComputerCraftAPI, registration of APIs added to computers.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.ILuaAPIFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> API_FACTORIES = new CopyOnWriteArrayList<>();

    private ComputerCraftAPI() {
    }

    /**
     * Factories are only stored in this stub, so no computer ever gets their APIs, unlike
     * ComputerCraft.
     */
    public static void registerAPIFactory(ILuaAPIFactory factory) {
        API_FACTORIES.add(factory);
    }
}
