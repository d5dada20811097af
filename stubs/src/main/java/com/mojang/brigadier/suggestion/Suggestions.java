// Stand-in for Mojang Brigadier: com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
