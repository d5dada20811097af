// Stand-in for Mojang DataFixerUpper serialization: com.mojang.serialization.MapCodec.
package com.mojang.serialization;

public class MapCodec<T> {
}
