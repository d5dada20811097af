// Stand-in for ComputerCraft: dan200.computercraft.api.lua.MethodResult, what a Lua call returns: values, or a wait for an event.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public final class MethodResult {
    private static final MethodResult EMPTY = new MethodResult(null, null);

    @Nullable
    private final Object[] result;
    @Nullable
    private final ILuaCallback callback;

    private MethodResult(@Nullable Object[] result, @Nullable ILuaCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    public static MethodResult of(@Nullable Object value) {
        return new MethodResult(new Object[] {value}, null);
    }

    /** Waits for the named event (any event when the filter is null), then hands its values to the callback. */
    public static MethodResult pullEvent(@Nullable String filter, ILuaCallback callback) {
        return new MethodResult(new Object[] {filter}, callback);
    }
}
