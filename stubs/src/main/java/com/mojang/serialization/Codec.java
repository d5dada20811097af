// Stand-in for Mojang DataFixerUpper serialization: com.mojang.serialization.Codec.
package com.mojang.serialization;

public interface Codec<T> {
}
