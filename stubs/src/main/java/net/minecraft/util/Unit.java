// Stand-in for Minecraft: net.minecraft.util.Unit, the single value of a type carrying no data.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;

public enum Unit {
    INSTANCE;

    /** Reads any map as INSTANCE and writes an empty map. */
    public static final Codec<Unit> CODEC = new MapCodec<Unit>() {
        @Override
        public <T> DataResult<Unit> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(INSTANCE); }

        @Override
        public <T> DataResult<Map<String, T>> encode(Unit value, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
    }.codec();
}
