// Stand-in for Minecraft: net.minecraft.Util, small general helpers.
package net.minecraft;

import java.util.function.Consumer;

public final class Util {
    private Util() {
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static <T> T make(T value, Consumer<? super T> init) {
        init.accept(value);
        return value;
    }
}
