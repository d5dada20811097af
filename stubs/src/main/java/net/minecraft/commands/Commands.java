// Stand-in for Minecraft: net.minecraft.commands.Commands, the server's command dispatcher and the helpers that build command trees.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** A dispatcher holding the vanilla stop, reload and gamemode commands. */
    public Commands() {
        dispatcher.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            c.getSource().getServer().halt(false);
            return 1;
        }));
        dispatcher.register(literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            c.getSource().getServer().reloadResources();
            return 1;
        }));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType type : GameType.values()) {
            // Any entity selector is accepted here and non-players are dropped; Minecraft's target
            // is a players-only argument that rejects @e.
            gamemode.then(literal(type.getName())
                .executes(c -> setGameMode(c.getSource(), List.of(c.getSource().getPlayerOrException()), type))
                .then(argument("target", EntityArgument.entities())
                    .executes(c -> setGameMode(c.getSource(), c.getArgument("target", EntitySelector.class).findPlayers(c.getSource()), type))));
        }
        dispatcher.register(gamemode);
    }

    /** Each player not yet in the game type takes it, and the source hears of it; the count of those changed. */
    private static int setGameMode(CommandSourceStack source, List<ServerPlayer> players, GameType type) throws CommandSyntaxException {
        if (players.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        int changed = 0;
        for (ServerPlayer player : players) {
            if (!player.gameMode.changeGameModeForPlayer(type)) continue;
            changed++;
            // Only the source hears here; Minecraft also tells a changed player other than the
            // source, if the sendCommandFeedback rule allows.
            source.sendSuccess(() -> (player == source.getEntity() ? Component.literal("Set own game mode to ")
                : Component.literal("Set ").append(player.getName()).append("'s game mode to ")).append(type.getLongDisplayName()), true);
        }
        return changed;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // Plain text here; Minecraft draws this line grey, with the part from the cursor
                // on in red and underlined.
                source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor)
                    + e.getInput().substring(cursor) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            // Minecraft puts the exception message in a hover tooltip; here the exception's string
            // is part of the text.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
