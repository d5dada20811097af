// Stand-in for Mojang Brigadier: com.mojang.brigadier.suggestion.SuggestionsBuilder.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
