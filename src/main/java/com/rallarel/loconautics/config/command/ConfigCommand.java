/*
 * Exposes the mod's server and client config values as Brigadier subcommands for listing, reading,
 * setting and resetting them, with clickable confirm prompts before resets. addBranch and
 * addResetBranch attach literal trees to a caller-supplied root, and each leaf routes to a handler
 * that looks up entries through allGroups, a group-to-key index rebuilt from both specs on every
 * call by ConfigWalker. Handlers that change values write through the entry's ConfigValue and then
 * save the owning spec, picked by specFor. No state is kept between a prompt and its confirm: the
 * clickable buttons simply run the confirm command again, which reresolves everything.
 */
package com.rallarel.loconautics.config.command;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * /dbgloco config branch and /dbgloco configreset branch.
 * Each sub-builder attaches directly to the root literal.
 */
public final class ConfigCommand {

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private ConfigCommand() {}

    // ── addBranch ─────────────────────────────────────────────────────────────

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Tree: "config <group>" lists a group, "<group> <key>" prints one value, "<group> <key>
        // default" resets at once without a prompt, and "<group> <key> <value>" sets it. The value
        // argument is greedy, so it takes the rest of the input and must stay the last node.
        // Brigadier picks a matching literal child over an argument sibling, so typing exactly
        // "default" always resets rather than setting a String value to that text.
        root.then(Commands.literal("config")
                .then(Commands.argument("group", StringArgumentType.word())
                        .suggests(ConfigCommand::suggestGroups)
                        .executes(ConfigCommand::listGroup)
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(ConfigCommand::suggestKeys)
                                .executes(ConfigCommand::printValue)
                                .then(Commands.literal("default")
                                        .executes(ConfigCommand::resetValue))
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ConfigCommand::setValue)))));
    }

    // ── addResetBranch ────────────────────────────────────────────────────────

    public static void addResetBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The bare literal prompts a reset of everything; "confirm" and "cancel" are siblings of
        // the group argument, so a group literally named confirm or cancel could not be reached
        // here. "configreset <group>" alone has no executor, so a key is required. The per-key
        // confirm reuses resetValue, the same handler as "config ... default".
        root.then(Commands.literal("configreset")
                .executes(ConfigCommand::promptResetAll)

                .then(Commands.literal("confirm")
                        .executes(ConfigCommand::confirmResetAll))

                .then(Commands.literal("cancel")
                        .executes(ConfigCommand::cancelReset))

                .then(Commands.argument("group", StringArgumentType.word())
                        .suggests(ConfigCommand::suggestGroups)
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(ConfigCommand::suggestKeys)
                                .executes(ConfigCommand::promptReset)
                                .then(Commands.literal("confirm")
                                        .executes(ConfigCommand::resetValue))
                                .then(Commands.literal("cancel")
                                        .executes(ConfigCommand::cancelReset)))));
    }

    // ── suggestions ───────────────────────────────────────────────────────────

    private static CompletableFuture<Suggestions> suggestGroups(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Rebuilds the full index of both specs each time suggestions are requested, offering
        // every group name.
        allGroups().keySet().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestKeys(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // The group argument is already parsed when key suggestions run; an unknown group yields
        // null and no suggestions.
        String group = StringArgumentType.getString(ctx, "group");
        Map<String, ConfigWalker.Entry> entries = allGroups().get(group);
        if (entries != null) {
            entries.forEach((k, e) -> {
                // Default reads go through getOrDefault, so a spec that throws shows "?" in the
                // tooltip instead of breaking suggestions.
                Object def = ConfigWalker.getOrDefault(() -> e.spec().getDefault(), "?", e.flatKey());
                builder.suggest(k, Component.literal("[" + e.typeName() + "]  default: " + def)
                        .withStyle(ChatFormatting.GRAY));
            });
        }
        return builder.buildFuture();
    }

    // ── handlers ──────────────────────────────────────────────────────────────

    private static int listGroup(CommandContext<CommandSourceStack> ctx) {
        String group = StringArgumentType.getString(ctx, "group");
        Map<String, ConfigWalker.Entry> entries = allGroups().get(group);
        // Unknown group: failure message and result 0, which Brigadier treats as an unsuccessful
        // command.
        if (entries == null) {
            ctx.getSource().sendFailure(Component.literal("[config] unknown group \"" + group + "\"") .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The false flag keeps the listing private to the sender instead of broadcasting it to
        // operators.
        ctx.getSource().sendSuccess(() -> Component.literal("[config] " + group + " keys:").withStyle(ChatFormatting.AQUA), false);
        entries.forEach((k, e) -> {
            // Current value is read live from the ConfigValue for each row, while the default uses
            // the same "?" fallback as suggestions.
            Object current = e.value().get();
            Object def = ConfigWalker.getOrDefault(() -> e.spec().getDefault(), "?", e.flatKey());
            ctx.getSource().sendSuccess(() -> Component.literal(k + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("[" + e.typeName() + "] ").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("current:" + current + " ").withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("default:" + def).withStyle(ChatFormatting.DARK_GRAY)), false);
        });
        return 1;
    }

    private static int printValue(CommandContext<CommandSourceStack> ctx) {
        String group = StringArgumentType.getString(ctx, "group");
        String key   = StringArgumentType.getString(ctx, "key");
        // resolve has already sent the specific failure (unknown group or unknown key), so only 0
        // is returned here.
        ConfigWalker.Entry entry = resolve(ctx, group, key);
        if (entry == null) return 0;

        Object current = entry.value().get();
        Object def     = ConfigWalker.getOrDefault(() -> entry.spec().getDefault(), "?", entry.flatKey());
        ctx.getSource().sendSuccess(() -> Component.literal(key + " ").withStyle(ChatFormatting.WHITE)
                        .append(Component.literal("[" + entry.typeName() + "] ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("current:" + current + " ").withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("default:" + def).withStyle(ChatFormatting.DARK_GRAY)), false);
        return 1;
    }

    private static int setValue(CommandContext<CommandSourceStack> ctx) {
        String group  = StringArgumentType.getString(ctx, "group");
        String key    = StringArgumentType.getString(ctx, "key");
        String rawVal = StringArgumentType.getString(ctx, "value");

        ConfigWalker.Entry entry = resolve(ctx, group, key);
        if (entry == null) return 0;
        ModConfigSpec.ValueSpec spec = entry.spec();
        ModConfigSpec.Range<?> range = spec.getRange();
        // The range's class is preferred because it states the element type of a ranged value; for
        // example an int range from 1 to 10 gives Integer, so "5" parses to Integer 5.
        Class<?> clazz = (range != null) ? range.getClazz() : spec.getClazz();

        Object parsed;
        try {
            // parse throws IllegalArgumentException or its subclass NumberFormatException; both
            // are caught here and reported with the type name.
            parsed = parse(rawVal, clazz);
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.literal(
                    "[config] invalid value \"" + rawVal + "\" for type " + entry.typeName())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // spec.test checks the parsed object against the spec; e.g. with range 1 to 10 and input
        // "15", parse gives 15, the test fails and the message reads "15 is out of range (allowed
        // 1 to 10)". Without a range the bound text is empty.
        if (!spec.test(parsed)) {
            String bound = (range != null)
                    ? " (allowed " + range.getMin() + " to " + range.getMax() + ")"
                    : "";
            ctx.getSource().sendFailure(Component.literal("[config] " + rawVal + " is out of range" + bound)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        ((ModConfigSpec.ConfigValue) entry.value()).set(parsed);
        // Writes the whole owning spec to disk right after the in-memory set.
        specFor(group).save();

        // Reads the value back after set so the message shows what the ConfigValue now holds, not
        // the raw text.
        Object now = entry.value().get();
        // true here broadcasts the change to operators, unlike the read-only listings.
        ctx.getSource().sendSuccess(() -> Component.literal("[config] ").withStyle(ChatFormatting.AQUA)
                        .append(Component.literal(group + " " + key + " set to ").withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(String.valueOf(now)).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Reached both from "config <g> <k> default" and from the clicked confirm of a single-key
     * reset prompt.
     */
    private static int resetValue(CommandContext<CommandSourceStack> ctx) {
        String group = StringArgumentType.getString(ctx, "group");
        String key   = StringArgumentType.getString(ctx, "key");
        ConfigWalker.Entry entry = resolve(ctx, group, key);
        if (entry == null) return 0;

        // Unlike the display paths, the default is read directly with no fallback, so a throwing
        // getDefault propagates out of the command.
        Object def = entry.spec().getDefault();
        ((ModConfigSpec.ConfigValue) entry.value()).set(def);
        specFor(group).save();

        ctx.getSource().sendSuccess(() -> Component.literal("[config] ").withStyle(ChatFormatting.AQUA)
                        .append(Component.literal(group + " " + key + " reset to default: ").withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(String.valueOf(def)).withStyle(ChatFormatting.YELLOW)), true);
        return 1;
    }

    private static int promptReset(CommandContext<CommandSourceStack> ctx) {
        String group = StringArgumentType.getString(ctx, "group");
        String key   = StringArgumentType.getString(ctx, "key");
        ConfigWalker.Entry entry = resolve(ctx, group, key);
        if (entry == null) return 0;

        Object current = entry.value().get();
        Object def     = entry.spec().getDefault();

        // Nothing to reset when current equals default (via Objects.equals, null-safe); the prompt
        // is skipped and 1 is returned.
        if (Objects.equals(current, def)) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[config] " + key + " is already at default (" + def + ")")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        // The buttons embed group and key so a click reruns resetValue or cancelReset through the
        // tree; nothing from this prompt is stored.
        String confirmCmd = "/dbgloco configreset " + group + " " + key + " confirm";
        String cancelCmd  = "/dbgloco configreset " + group + " " + key + " cancel";

        MutableComponent yes = Component.literal("[Yes]").withStyle(style -> style
                .withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to confirm reset"))));

        MutableComponent no = Component.literal("[No]").withStyle(style -> style
                .withColor(ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cancelCmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to cancel"))));

        ctx.getSource().sendSuccess(() -> Component.literal("[config] Reset " + group + " " + key + "?").withStyle(ChatFormatting.AQUA), false);
        ctx.getSource().sendSuccess(() -> Component.literal(key + " ").withStyle(ChatFormatting.WHITE)
                        .append(Component.literal(String.valueOf(current)).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(String.valueOf(def)).withStyle(ChatFormatting.GREEN)), false);

        // Yes and No buttons are joined on one line; copies are appended so the button components
        // built above are not mutated by append.
        ctx.getSource().sendSuccess(() -> yes.copy().append(Component.literal(" | ").withStyle(ChatFormatting.GRAY)).append(no.copy()), false);
        return 1;
    }

    private static int promptResetAll(CommandContext<CommandSourceStack> ctx) {
        // Each row holds group, key, current text, default text and type name, in that index
        // order, for the listing below.
        List<String[]> diffs = new ArrayList<>();

        for (Map.Entry<String, Map<String, ConfigWalker.Entry>> group : allGroups().entrySet()) {
            for (Map.Entry<String, ConfigWalker.Entry> e : group.getValue().entrySet()) {
                ConfigWalker.Entry entry = e.getValue();
                Object current = entry.value().get();
                Object def = entry.spec().getDefault();
                if (!Objects.equals(current, def)) {
                    diffs.add(new String[]{group.getKey(), e.getKey(), String.valueOf(current), String.valueOf(def), entry.typeName()});
                }
            }
        }

        // No differing values: a grey notice and result 1, with no buttons sent.
        if (diffs.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("[config] Everything is already at default.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        // Header counts rows found now; the later confirm recomputes its own set.
        ctx.getSource().sendSuccess(() -> Component.literal("[config] Reset ALL " + diffs.size() + " non-default value(s) to default?").withStyle(ChatFormatting.AQUA), false);
        
        for (String[] d : diffs) {
            ctx.getSource().sendSuccess(() -> Component.literal(d[0] + " " + d[1] + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("[" + d[4] + "] ").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("current:" + d[2] + " ").withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("default:" + d[3]).withStyle(ChatFormatting.DARK_GRAY)), false);
        }

        // Both buttons target the root-level confirm and cancel literals, not the per-key ones.
        MutableComponent yes = Component.literal("[Yes]").withStyle(style -> style
                .withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dbgloco configreset confirm"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to reset all " + diffs.size() + " value(s)"))));

        MutableComponent no = Component.literal("[No]").withStyle(style -> style
                .withColor(ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dbgloco configreset cancel"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to cancel"))));

        ctx.getSource().sendSuccess(() -> yes.copy().append(Component.literal("  -  ").withStyle(ChatFormatting.GRAY)).append(no.copy()), false);
        return 1;
    }

    /**
     * Recomputes differences at click time instead of reusing the prompt's list, so values changed
     * between prompt and click are included and already-default ones skipped.
     */
    private static int confirmResetAll(CommandContext<CommandSourceStack> ctx) {
        Set<ModConfigSpec> touchedSpecs = new HashSet<>();
        int count = 0;
        
        for (Map.Entry<String, Map<String, ConfigWalker.Entry>> group : allGroups().entrySet()) {
            for (Map.Entry<String, ConfigWalker.Entry> e : group.getValue().entrySet()) {
                ConfigWalker.Entry entry = e.getValue();
                Object current = entry.value().get();
                Object def = entry.spec().getDefault();
                
                if (!Objects.equals(current, def)) {
                    ((ModConfigSpec.ConfigValue) entry.value()).set(def);
                    // The set collects each owning spec once, so at most two saves happen however
                    // many values change.
                    touchedSpecs.add(specFor(group.getKey()));
                    count++;
                }
            }
        }

        // Batch save
        touchedSpecs.forEach(ModConfigSpec::save);

        int finalCount = count;
        ctx.getSource().sendSuccess(() -> Component.literal("[config] Reset " + finalCount + " value(s) to default.").withStyle(ChatFormatting.GREEN), true);
        // Returns the number reset, which is 0 when nothing differed, so that run reports as
        // unsuccessful to Brigadier.
        return count;
    }


    /**
     * Only sends a notice; since prompts keep no pending state, there is nothing to clear.
     */
    private static int cancelReset(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("[config] Reset cancelled.").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Resolves a group+key pair to an Entry, sending failure message and returning null if not found. */
    private static ConfigWalker.Entry resolve(CommandContext<CommandSourceStack> ctx,
                                               String group, String key) {
        // Shared lookup for every single-key handler; it checks the group first, then the key
        // inside it.
        Map<String, ConfigWalker.Entry> entries = allGroups().get(group);
        if (entries == null) {
            ctx.getSource().sendFailure(Component.literal("[config] unknown group \"" + group + "\"") .withStyle(ChatFormatting.RED));
            return null;
        }
        ConfigWalker.Entry entry = entries.get(key);
        if (entry == null) {
            ctx.getSource().sendFailure(Component.literal("[config] unknown key \"" + key + "\" in " + group) .withStyle(ChatFormatting.RED));
            return null;
        }
        return entry;
    }

    /**
     * Parses {@code raw} into the Java object expected by a ConfigValue whose
     * declared class is {@code clazz}. Returns the parsed value for the caller to
     * range-check before committing.
     *
     * @throws IllegalArgumentException if the raw string cannot be converted
     */
    private static Object parse(String raw, Class<?> clazz) {
        // Only "true" or "false" in any case are accepted; text such as "yes" or "1" throws and
        // setValue reports invalid.
        if (clazz == Boolean.class) {
            if (raw.equalsIgnoreCase("true"))  return true;
            if (raw.equalsIgnoreCase("false")) return false;
            throw new IllegalArgumentException();
        }
        if (clazz == Integer.class) return Integer.parseInt(raw);  // may throw NumberFormatException (subclass of IllegalArgumentException)
        if (clazz == Long.class)    return Long.parseLong(raw);
        // Double.parseDouble also accepts forms like "1e3" and "NaN"; whether such values are
        // allowed is left to spec.test.
        if (clazz == Double.class)  return Double.parseDouble(raw);
        if (clazz == Float.class)   return Float.parseFloat(raw);
        // Enum text is matched against each constant's toString ignoring case, returning the first
        // match.
        if (clazz != null && clazz.isEnum()) {
            for (Object constant : clazz.getEnumConstants()) {
                if (constant.toString().equalsIgnoreCase(raw)) return constant;
            }
            throw new IllegalArgumentException(); // not a valid enum constant
        }
        // String, List, or unknown
        return raw;
    }

    /**
     * Rebuilt on every call, so entries always wrap the live values. Client groups are put after
     * server groups, so if both specs share a group name, the client map replaces the server one
     * and those server keys become unreachable.
     */
    private static Map<String, Map<String, ConfigWalker.Entry>> allGroups() {
        Map<String, Map<String, ConfigWalker.Entry>> merged = new LinkedHashMap<>();
        merged.putAll(ConfigWalker.index(LoconauticsConfig.SERVER_SPEC));
        merged.putAll(ConfigWalker.index(LoconauticsConfig.CLIENT_SPEC));
        return merged;
    }

    /**
     * Chooses the client spec when the group appears in the client index and otherwise the server
     * spec, matching the client-wins order in allGroups; callers resolve the group first, so
     * unknown names do not reach here.
     */
    private static ModConfigSpec specFor(String group) {
        return ConfigWalker.index(LoconauticsConfig.CLIENT_SPEC).containsKey(group)
                ? LoconauticsConfig.CLIENT_SPEC
                : LoconauticsConfig.SERVER_SPEC;
    }
}
