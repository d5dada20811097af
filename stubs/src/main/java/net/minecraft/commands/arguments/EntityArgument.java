// Stand-in for Minecraft: net.minecraft.commands.arguments.EntityArgument, an entity selector argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument entities() { return new EntityArgument(); }

    /** "@s", "@p", "@a", "@e", "@r" (without options), a player name or an entity UUID. */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spaer".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '@" + kind + "'", reader);
            }
            // Options fail here; Minecraft parses bracketed options such as type, distance and
            // limit after the selector.
            if (reader.canRead() && reader.peek() == '[') throw CommandSyntaxException.error("Selector options are not supported", reader);
            return new EntitySelector(kind, null, null);
        }
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw CommandSyntaxException.error("Invalid name or UUID", reader);
        try {
            return new EntitySelector((char) 0, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            return new EntitySelector((char) 0, text, null);
        }
    }
}
