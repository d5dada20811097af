// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaFunction.
package dan200.computercraft.api.lua;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface LuaFunction {
}
