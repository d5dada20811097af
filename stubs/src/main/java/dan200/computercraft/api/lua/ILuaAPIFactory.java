// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaAPIFactory, makes an API for each computer.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ILuaAPIFactory {
    @Nullable
    ILuaAPI create(IComputerSystem computer);
}
