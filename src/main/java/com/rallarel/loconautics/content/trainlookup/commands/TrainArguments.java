package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.content.trainlookup.TrainLookup;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.command.SubLevelArgumentType;
import dev.ryanhcode.sable.command.argument.SubLevelSelectorType;
import dev.ryanhcode.sable.command.argument.SubLevelSuggestionProvider;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Parses the name/UUID train argument and gets suggestions for it.
 *
 * <p>The train argument accepts:</p>
 * <ul>
 *   <li>the registered train name, with or without quotes,</li>
 *   <li>the full registry UUID,</li>
 *   <li>a player selector ({@code @s}, {@code @p}, {@code @a}) for the train the
 *       player is on, or one of Sable's sub-level selectors for the train owning
 *       that sub-level.</li>
 * </ul>
 */
public final class TrainArguments {

    private TrainArguments() {}

    /** The Minecraft entity selectors offered as suggestions. */
    private static final List<String[]> MINECRAFT_SELECTORS = List.of(
            new String[] {"@s", "yourself"},
            new String[] {"@p", "nearest player"},
            new String[] {"@a", "all players"});

    /**
     * Tooltip suggestions for the train argument: named trains, then unnamed
     * trains by UUID, then Minecraft's selectors, then Sable's.
     */
    public static CompletableFuture<Suggestions> suggestTrain(CommandContext<CommandSourceStack> ctx,
                                                              SuggestionsBuilder builder) {
        return suggest(ctx, builder, false);
    }

    /**
     * As {@link #suggestTrain}, but every completion is a quoted argument.
     */
    public static CompletableFuture<Suggestions> suggestQuotedTrain(CommandContext<CommandSourceStack> ctx,
                                                                    SuggestionsBuilder builder) {
        return suggest(ctx, builder, true);
    }

    /**
     * Suggestions come in four groups, each kept only if it starts with the typed text, ignoring
     * case. With quoted set, the typed text must begin with a quote to match.
     */
    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> ctx,
                                                          SuggestionsBuilder builder, boolean quoted) {
        ServerLevel level = ctx.getSource().getLevel();
        List<TrainLookup.TrainInfo> named = new ArrayList<>();
        List<TrainLookup.TrainInfo> unnamed = new ArrayList<>();
        for (TrainLookup.TrainInfo train : TrainLookup.getAllTrains(level)) {
            // A blank name counts as no name, so that train is offered by UUID.
            if (train.name() != null && !train.name().isBlank()) named.add(train);
            else unnamed.add(train);
        }
        named.sort(Comparator.comparing(t -> t.name().toLowerCase()));
        unnamed.sort(Comparator.comparing(t -> t.trainId().toString()));

        String prefix = builder.getRemaining().toLowerCase();
        // the train the source is looking at, if any
        UUID seen = lookedAtTrain(ctx.getSource());

        for (TrainLookup.TrainInfo train : named) {
            // A name shared ignoring case is offered as the UUID instead, because
            // parseTrain(ServerLevel, String) returns null for an ambiguous name. For example,
            // trains named "Freight" and "freight" both appear as UUIDs.
            boolean unique = named.stream().filter(t -> t.name().equalsIgnoreCase(train.name())).count() == 1;
            String name = unique ? train.name() : train.trainId().toString();

            Component tip = Component.literal(
                    (train.loaded() ? "loaded" : "parked") + ", " + train.name());
            // The looked-at train is always offered quoted, whatever quoted says. It is offered
            // only once, with its own tooltip.
            if (train.trainId().equals(seen)) {
                // the name is offered already quoted, so it is the exact thing to insert
                offer(builder, prefix, "\"" + name.replace("\"", "\\\"") + "\"",
                        Component.literal("the train you are looking at"));
                continue;
            }
            offer(builder, prefix, quote(name, quoted), tip);
        }

        // then unnamed trains by UUID
        for (TrainLookup.TrainInfo train : unnamed) {
            String uuid = train.trainId().toString();
            if (train.trainId().equals(seen)) {
                offer(builder, prefix, "\"" + uuid + "\"",
                        Component.literal("the train you are looking at"));
                continue;
            }
            offer(builder, prefix, quoted ? "\"" + uuid + "\"" : uuid,
                    Component.literal(train.loaded() ? "loaded" : "parked"));
        }

        // then Minecraft's entity selectors
        for (String[] selector : MINECRAFT_SELECTORS) {
            offer(builder, prefix, quoted ? "\"" + selector[0] + "\"" : selector[0],
                    Component.literal(selector[1] + ", the train it is on"));
        }

        // then Sable's sub-level selectors
        for (SubLevelSelectorType type : SubLevelSelectorType.values()) {
            String shown = "@" + type.getChar();
            offer(builder, prefix, quoted ? "\"" + shown + "\"" : shown, type.getTooltip());
        }

        return builder.buildFuture();
    }

    /** The train owning the sub-level the source is looking at, or null. */
    @Nullable
    private static UUID lookedAtTrain(CommandSourceStack source) {
        // Only a source implementing SubLevelSuggestionProvider has a selected sub-level, and any
        // other source gets null.
        if (!(source instanceof SubLevelSuggestionProvider provider)) return null;
        SubLevel looked = provider.getSelectedSubLevel();
        SableTrain train = looked == null ? null
                : SableTrainRegistry.bySubLevel(looked.getUniqueId());
        return train == null ? null : train.id();
    }

    /** Parse a train argument, from any of its accepted forms, to a registry id. */
    @Nullable
    public static UUID parseTrain(CommandSourceStack source, String raw) {
        if (raw == null) return null;
        String arg = unquote(raw.trim());
        // Anything not starting with @ goes to the name/UUID overload, which unquotes raw again
        // itself.
        if (!arg.startsWith("@")) {
            return parseTrain(source.getLevel(), raw);
        }

        try {
            // A second character of s, p or a marks a player selector. "@" alone or any other
            // letter goes to Sable's parser, so "@e" is read as a sub-level selector.
            if (arg.length() > 1 && "spa".indexOf(arg.charAt(1)) >= 0) {
                // a player selector: the train the first matching entity is on
                for (Entity entity : EntityArgument.entities().parse(new StringReader(arg))
                        .findEntities(source)) {
                    SubLevel sub = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
                    SableTrain train = sub == null ? null
                            : SableTrainRegistry.bySubLevel(sub.getUniqueId());
                    // The first matching entity whose tracked or ridden sub-level belongs to a
                    // train decides, and later entities are not checked.
                    if (train != null) return train.id();
                }
                // A player selector that finds no train returns null without trying Sable's
                // selectors.
                return null;
            }
            // otherwise a Sable sub-level selector: the train owning the first matching sub-level
            for (ServerSubLevel subLevel : SubLevelArgumentType.subLevels().parse(new StringReader(arg))
                    .getSubLevels(source)) {
                SableTrain train = SableTrainRegistry.bySubLevel(subLevel.getUniqueId());
                if (train != null) return train.id();
            }
        } catch (CommandSyntaxException ignored) {
            // not a valid selector
        }
        return null;
    }

    /** Suggest the carriages of the train named by the train argument. */
    public static CompletableFuture<Suggestions> suggestCarriage(CommandContext<CommandSourceStack> ctx,
                                                                 SuggestionsBuilder builder, String trainArg) {
        ServerLevel level = ctx.getSource().getLevel();
        // trainArg is the raw typed train argument, and one that does not resolve yields no
        // carriage suggestions.
        UUID trainId = parseTrain(ctx.getSource(), trainArg);
        if (trainId == null) return builder.buildFuture();

        String prefix = builder.getRemaining().toLowerCase();
        for (TrainLookup.CarriageInfo carriage : TrainLookup.getCarriages(level, trainId)) {
            if (carriage.label().toLowerCase().startsWith(prefix)) {
                builder.suggest(carriage.label(), Component.literal("carriage " + carriage.index()));
            }
        }
        return builder.buildFuture();
    }

    /** Offer one suggestion when it completes what has been typed. */
    private static void offer(SuggestionsBuilder builder, String prefix, String value,
                              Component tooltip) {
        if (value.toLowerCase().startsWith(prefix)) builder.suggest(value, tooltip);
    }

    private static String quote(String name, boolean always) {
        // Quotes the name when always is set or it contains a space, escaping inner quotes. Big
        // Red becomes "Big Red", while Red stays Red unless always is set.
        return !always && name.indexOf(' ') < 0 ? name : '"' + name.replace("\"", "\\\"") + '"';
    }

    /** Resolve a train argument to a registry id, or null if nothing matches. */
    @Nullable
    public static UUID parseTrain(ServerLevel level, String raw) {
        if (raw == null || raw.isBlank()) return null;
        String arg = unquote(raw.trim());

        // a UUID after the last space wins, then the whole argument as a UUID,
        // then a unique case-insensitive name match
        int space = arg.lastIndexOf(' ');
        // For example, "Freight <uuid>" resolves to that UUID whatever the name. A returned UUID
        // is not checked against the registry.
        if (space >= 0) {
            UUID fromTail = tryUuid(arg.substring(space + 1));
            if (fromTail != null) return fromTail;
        }
        UUID direct = tryUuid(arg);
        if (direct != null) return direct;

        UUID match = null;
        for (TrainLookup.TrainInfo train : TrainLookup.getAllTrains(level)) {
            if (train.name() == null || !train.name().equalsIgnoreCase(arg)) continue;
            // Only one name match is accepted, so two trains both called "freight" give null.
            if (match != null) return null;     // ambiguous, refuse to guess
            match = train.trainId();
        }
        return match;
    }

    /** Resolve a carriage of the train by label, or by index. */
    @Nullable
    public static TrainLookup.CarriageInfo carriageByLabel(ServerLevel level, UUID trainId,
                                                           @Nullable String label) {
        if (label == null) return null;
        List<TrainLookup.CarriageInfo> carriages = TrainLookup.getCarriages(level, trainId);
        // Labels are tried before indexes, so a carriage labelled "2" wins over the carriage at
        // index 2.
        for (TrainLookup.CarriageInfo carriage : carriages) {
            if (carriage.label().equalsIgnoreCase(label)) return carriage;
        }
        try {
            // Only the index parse trims, and labels are compared untrimmed.
            int index = Integer.parseInt(label.trim());
            for (TrainLookup.CarriageInfo carriage : carriages) {
                if (carriage.index() == index) return carriage;
            }
        } catch (NumberFormatException ignored) {
            // not a number
        }
        return null;
    }

    private static String unquote(String value) {
        // Quotes are stripped only when both ends have one, and \" is turned back into ". A lone "
        // is returned unchanged.
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        return value;
    }

    @Nullable
    private static UUID tryUuid(String value) {
        // Text that is not a UUID yields null instead of an exception.
        try { return UUID.fromString(value); } catch (IllegalArgumentException e) { return null; }
    }
}
