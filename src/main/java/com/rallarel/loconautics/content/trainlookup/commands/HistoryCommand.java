/*
 * Builds two paged history listings, one filtered by train and one by player, from the entries
 * that TrainHistory holds for the server. Each handler resolves its argument, fetches the matching
 * list and passes it to print. print orders a copy, clamps the page, and emits a heading, a
 * divider, one line per entry and a footer. The footer buttons append a page number to the base
 * command, so every page is a fresh command run.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.content.trainlookup.history.HistoryEntry;
import com.rallarel.loconautics.content.trainlookup.history.TrainHistory;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /loconautics history train <selector> [page]} and
 * {@code /loconautics history player <player> [page]}. Entries are listed
 * newest first, 20 per page; the [Prev] and [Next] buttons re-run this command so
 * paging needs no state held anywhere. Page numbers past the end clamp to the last
 * page rather than failing.
 */
public final class HistoryCommand {

    private static final int PAGE_SIZE = 20;
    /**
     * Timestamps are rendered to the minute, in the server JVM's default time zone.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private HistoryCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Each subject takes an optional page argument with a minimum of 1; leaving it out runs
        // the same handler with page 1.
        return Commands.literal("history")
                .then(Commands.literal("train")
                        .then(Commands.argument("train", StringArgumentType.string())
                                .suggests(TrainArguments::suggestTrain)
                                .executes(ctx -> byTrain(ctx, 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> byTrain(ctx,
                                                IntegerArgumentType.getInteger(ctx, "page"))))))
                .then(Commands.literal("player")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> byPlayer(ctx, 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> byPlayer(ctx,
                                                IntegerArgumentType.getInteger(ctx, "page"))))));
    }

    private static int byTrain(CommandContext<CommandSourceStack> context, int page) {
        CommandSourceStack source = context.getSource();
        String needle = StringArgumentType.getString(context, "train");
        UUID uuid = TrainArguments.parseTrain(source, needle);
        if (uuid == null) {
            source.sendFailure(Component.literal("no train matches " + needle));
            return 0;
        }
        List<HistoryEntry> entries = TrainHistory.get(source.getServer()).forTrain(uuid);
        // The paging command carries the full UUID so later pages match exactly, while the heading
        // shows only its first 8 characters.
        return print(source, entries, page, "/loconautics history train " + uuid, "train " + uuid.toString().substring(0, 8));
    }

    private static int byPlayer(CommandContext<CommandSourceStack> context, int page)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // The selector is resolved here; if it cannot be resolved, a CommandSyntaxException
        // propagates to Brigadier instead of reaching the empty check.
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(context, "player");
        if (profiles.isEmpty()) {
            source.sendFailure(Component.literal("no such player"));
            return 0;
        }
        // When the argument resolves to several profiles, only the first is listed.
        GameProfile profile = profiles.iterator().next();
        List<HistoryEntry> entries = TrainHistory.get(source.getServer()).forPlayer(profile.getId());
        // Paging for a player re-runs the command with the profile name rather than the UUID.
        return print(source, entries, page, "/loconautics history player " + profile.getName(), "player " + profile.getName());
    }

    private static int print(CommandSourceStack source, List<HistoryEntry> entries, int page,
                             String command, String subject) {
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.literal("no history entries for " + subject)
                    .withStyle(ChatFormatting.GRAY), false);
            // Returns 0 when there are no entries, so the command reports no result instead of
            // printing an empty page.
            return 0;
        }
        // Reversing a copy leaves the list returned by TrainHistory in its original order.
        List<HistoryEntry> newestFirst = new ArrayList<>(entries);
        Collections.reverse(newestFirst);

        // Ceiling division: 45 entries give (45 + 19) / 20 = 3 pages.
        int pageCount = (newestFirst.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // With 3 pages, a request for page 5 becomes 3, giving from = 40 and to = 45, which shows
        // 5 entries.
        int safePage = Math.min(Math.max(page, 1), pageCount);
        int from = (safePage - 1) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, newestFirst.size());

        source.sendSuccess(() -> Component.literal("History for " + subject
                + "  page " + safePage + "/" + pageCount).withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(LookupChat::divider, false);
        for (HistoryEntry entry : newestFirst.subList(from, to)) {
            source.sendSuccess(() -> line(entry), false);
        }
        source.sendSuccess(() -> footer(safePage, pageCount, command), false);
        return 1;
    }

    private static Component line(HistoryEntry entry) {
        // A missing or blank train name falls back to the first 8 characters of the train's UUID.
        String name = entry.trainName() == null || entry.trainName().isBlank()
                ? entry.trainUUID().toString().substring(0, 8) : entry.trainName();
        String where = LookupChat.dimensionName(entry.dimension()) + " "
                + (int) Math.floor(entry.position().x) + " "
                + (int) Math.floor(entry.position().y) + " "
                + (int) Math.floor(entry.position().z);

        MutableComponent line = Component.literal("[" + STAMP.format(Instant.ofEpochMilli(entry.timestamp())) + "] ")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(entry.event().name()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(entry.actorName()).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(where).withStyle(ChatFormatting.DARK_AQUA));
        // The carriage label and the notes are appended only when the entry has them.
        if (entry.carriageLabel() != null) {
            line.append(Component.literal(" (" + entry.carriageLabel() + ")").withStyle(ChatFormatting.YELLOW));
        }
        if (entry.notes() != null) {
            line.append(Component.literal(" " + entry.notes()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    private static Component footer(int page, int pageCount, String command) {
        MutableComponent footer = Component.empty();
        // On the first page [Prev] is grey plain text with no click action; [Next] behaves the
        // same way on the last page.
        footer.append(page > 1
                ? pageLink("[Prev]", command + " " + (page - 1))
                : Component.literal("[Prev]").withStyle(ChatFormatting.DARK_GRAY));
        footer.append(Component.literal("  "));
        footer.append(page < pageCount
                ? pageLink("[Next]", command + " " + (page + 1))
                : Component.literal("[Next]").withStyle(ChatFormatting.DARK_GRAY));
        return footer;
    }

    private static MutableComponent pageLink(String label, String command) {
        return Component.literal(label).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }
}
