// Stand-in for Mojang Brigadier: com.mojang.brigadier.StringReader.
package com.mojang.brigadier;

public class StringReader {
}
