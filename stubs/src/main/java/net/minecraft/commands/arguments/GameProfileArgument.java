// Stand-in for Minecraft: net.minecraft.commands.arguments.GameProfileArgument, one or more players by selector or name.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    private GameProfileArgument() {
    }

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = EntityArgument.entities().parse(reader);
        return source -> {
            List<GameProfile> out = new ArrayList<>();
            // Only online players are found; Minecraft resolves a plain name through the server's
            // profile cache, so offline players can be named.
            for (ServerPlayer player : selector.findPlayers(source)) out.add(player.getGameProfile());
            if (out.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("Unknown player"));
            return out;
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
