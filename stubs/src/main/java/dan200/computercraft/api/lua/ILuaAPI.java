// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaAPI, a global API added to every computer.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public interface ILuaAPI {
    /** The global names the API is bound to. */
    String[] getNames();

    /** The name it can be required by, if any. */
    @Nullable
    default String getModuleName() {
        return null;
    }

    /**
     * Only shutdown is offered here, while ComputerCraft's ILuaAPI also has startup and update
     * hooks.
     */
    default void shutdown() {
    }
}
