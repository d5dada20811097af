// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.RotationArgument, a "yaw pitch" rotation argument.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;

public class RotationArgument implements ArgumentType<Coordinates> {
    private RotationArgument() {
    }

    public static RotationArgument rotation() { return new RotationArgument(); }

    public static Coordinates getRotation(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Empty input fails here with "Expected a coordinate", whereas the real argument checks
        // first and reports the incomplete rotation.
        WorldCoordinate yaw = WorldCoordinate.parseDouble(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Incomplete (expected 2 coordinates)", reader);
        }
        reader.skip();
        WorldCoordinate pitch = WorldCoordinate.parseDouble(reader, false);
        return new WorldCoordinates(pitch, yaw, new WorldCoordinate(true, 0.0));
    }
}
