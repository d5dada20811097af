// Stand-in for Brigadier: com.mojang.brigadier.context.ParsedArgument, an argument's value and where it was typed.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public StringRange getRange() { return range; }
    public T getResult() { return result; }
}
