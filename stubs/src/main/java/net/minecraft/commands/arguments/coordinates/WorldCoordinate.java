// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.WorldCoordinate, one number, absolute or "~" relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record WorldCoordinate(boolean relative, double value) {
    public double get(double base) { return relative ? value + base : value; }

    /** "~", "~n" or "n"; with centerCorrect a whole absolute number means the block's centre. */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw CommandSyntaxException.error("Cannot mix world & local coordinates (everything must either use ^ or not)", reader);
        if (!reader.canRead()) throw CommandSyntaxException.error("Expected a coordinate", reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String typed = reader.getString().substring(start, reader.getCursor());
        if (!relative && centerCorrect && !typed.contains(".")) value += 0.5;
        return new WorldCoordinate(relative, value);
    }
}
