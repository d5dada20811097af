// Stand-in for ComputerCraft: dan200.computercraft.api.lua.IArguments, the arguments of a Lua call, checked by type.
package dan200.computercraft.api.lua;

import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public interface IArguments {
    int count();

    /** The raw argument at index (0-based), null when missing or nil. */
    @Nullable
    Object get(int index);

    private static LuaException badArgument(int index, String expected, @Nullable Object value) {
        String got = value == null ? "nil" : value instanceof Number ? "number" : value instanceof String ? "string"
                : value instanceof Boolean ? "boolean" : value instanceof Map ? "table" : value.getClass().getSimpleName();
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + got + ")");
    }

    default double getDouble(int index) throws LuaException {
        Object value = this.get(index);
        if (!(value instanceof Number n)) throw badArgument(index, "number", value);
        return n.doubleValue();
    }

    default int getInt(int index) throws LuaException {
        double d = this.getDouble(index);
        if (d != Math.floor(d) || Double.isInfinite(d)) throw new LuaException("bad argument #" + (index + 1) + " (number has no integer representation)");
        return (int) d;
    }

    default String getString(int index) throws LuaException {
        Object value = this.get(index);
        if (!(value instanceof String s)) throw badArgument(index, "string", value);
        return s;
    }

    default boolean getBoolean(int index) throws LuaException {
        Object value = this.get(index);
        if (!(value instanceof Boolean b)) throw badArgument(index, "boolean", value);
        return b;
    }

    default Map<?, ?> getTable(int index) throws LuaException {
        Object value = this.get(index);
        if (!(value instanceof Map<?, ?> m)) throw badArgument(index, "table", value);
        return m;
    }

    default Optional<Double> optDouble(int index) throws LuaException {
        return this.get(index) == null ? Optional.empty() : Optional.of(this.getDouble(index));
    }

    default Optional<Integer> optInt(int index) throws LuaException {
        return this.get(index) == null ? Optional.empty() : Optional.of(this.getInt(index));
    }

    default Optional<String> optString(int index) throws LuaException {
        return this.get(index) == null ? Optional.empty() : Optional.of(this.getString(index));
    }

    default Optional<Boolean> optBoolean(int index) throws LuaException {
        return this.get(index) == null ? Optional.empty() : Optional.of(this.getBoolean(index));
    }
}
