// Stand-in for Mojang Brigadier: com.mojang.brigadier.arguments.DoubleArgumentType.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
