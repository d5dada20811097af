// Stand-in for Mojang DataFixerUpper serialization: com.mojang.serialization.DataResult.
package com.mojang.serialization;

public class DataResult<T> {
}
