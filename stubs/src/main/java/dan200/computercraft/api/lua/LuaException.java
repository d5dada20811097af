// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaException, an error raised back into Lua.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    private final int level;

    public LuaException(String message) {
        this(message, 1);
    }

    public LuaException(String message, int level) {
        super(message);
        this.level = level;
    }
}
