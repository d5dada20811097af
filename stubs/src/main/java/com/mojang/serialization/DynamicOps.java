// Stand-in for DataFixerUpper: com.mojang.serialization.DynamicOps, a serialised format codecs write to and read from.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createBoolean(boolean value);
    T createInt(int value);
    T createFloat(float value);
    T createDouble(double value);
    T createString(String value);
    T createList(List<T> values);
    /** Keys keep their order. */
    T createMap(Map<String, T> values);

    DataResult<Boolean> getBooleanValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    /**
     * Map keys are Strings here, whereas DataFixerUpper's DynamicOps uses keys of type T.
     */
    DataResult<Map<String, T>> getMap(T input);
}
