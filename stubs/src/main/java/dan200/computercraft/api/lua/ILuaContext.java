// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaContext, lets a Lua call run work on the server thread.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    /** Schedules the task and returns its id; a "task_complete" event with the id and result follows. */
    long issueMainThreadTask(LuaTask task) throws LuaException;
}
