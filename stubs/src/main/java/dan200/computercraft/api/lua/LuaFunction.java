// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaFunction, marks a method Lua can call.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /** Lua names of the function; the method name when empty. */
    String[] value() default {};

    /** Whether the call runs on the server thread instead of the computer's. */
    boolean mainThread() default false;
}
