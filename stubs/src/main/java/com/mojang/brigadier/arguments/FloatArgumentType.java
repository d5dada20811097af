// Stand-in for Mojang Brigadier: com.mojang.brigadier.arguments.FloatArgumentType.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
