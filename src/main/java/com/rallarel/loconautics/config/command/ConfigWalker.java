package com.rallarel.loconautics.config.command;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.rallarel.loconautics.LoconauticsConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Walks a live NightConfig tree in parallel with its corresponding ValueSpec tree
 * to produce a flat index of {@link Entry} records keyed by two-level group/key path.
 */
public final class ConfigWalker {

    // ── record ────────────────────────────────────────────────────────────────

    /**
     * One leaf ConfigValue with enough metadata for suggestions, listing, and setting.
     *
     * @param path  full path from the config root; the first segment is the group
     * @param value the live ConfigValue object
     * @param spec  the paired ValueSpec (provides range, default, translation key)
     */
    public record Entry(List<String> path, ModConfigSpec.ConfigValue<?> value, ModConfigSpec.ValueSpec spec) {

        /** First segment of {@link #path()}. */
        public String group() {
            // walk always builds a path of at least one segment, so getFirst does not meet an
            // empty list.
            return path.getFirst();
        }

        /** Remaining segments joined with {@code _}. */
        public String flatKey() {
            // For example, path [physics, train, maxSpeed] gives "train_maxSpeed", and a
            // two-segment path gives just its second segment. A value at the root gives the empty
            // string. Paths that join to the same string share one key, and the one walked later
            // replaces the earlier.
            return String.join("_", path.subList(1, path.size()));
        }

        /**
         * Human-readable type string for display in command output.
         * Extracts the Java type from either the range constraint or the ValueSpec class.
         */
        public String typeName() {
            ModConfigSpec.Range<?> range = spec.getRange();
            // Chooses the class the same way setValue does, so the label names the type that parse
            // will target.
            Class<?> c = (range != null) ? range.getClazz() : spec.getClazz();
            if (c == null || c == Object.class) return "Value";
            if (c == Boolean.class)  return "Boolean";
            if (c == Integer.class)  return "Integer";
            if (c == Long.class)     return "Long";
            if (c == Double.class)   return "Double";
            if (c == Float.class)    return "Float";
            // For example, an enum with constants A, B and C shows as "Enum(A|B|C)". An enum with
            // no constants shows as "Enum()".
            if (c.isEnum())          return "Enum(" + Arrays.stream(c.getEnumConstants())
                                                              .map(Object::toString)
                                                              .reduce((a, b) -> a + "|" + b)
                                                              .orElse("") + ")";
            return c.getSimpleName();
        }
    }

    // ── public API ────────────────────────────────────────────────────────────

    /**
     * Walks {@code configSpec} and returns a two-level map of group -> flat-key -> {@link Entry}.
     */
    public static Map<String, Map<String, Entry>> index(ModConfigSpec configSpec) {
        Map<String, Map<String, Entry>> result = new LinkedHashMap<>();
        // getValues holds the live ConfigValue objects and getSpec holds the matching ValueSpec
        // objects under the same keys.
        walk(configSpec.getValues(), configSpec.getSpec(), new ArrayList<>(), result);
        return result;
    }

    // ── internal walker ───────────────────────────────────────────────────────

    private static void walk(
        UnmodifiableConfig values,
        UnmodifiableConfig spec,
        List<String>       path,
        Map<String, Map<String, Entry>> out
    ) {
        values.valueMap().forEach((key, raw) -> {
            // Each child gets its own copy of the path, so siblings and deeper calls never share
            // one list.
            List<String> here = new ArrayList<>(path);
            here.add(key);

            // A value or section with no same-shaped counterpart in the spec tree is left out of
            // the index, with no error.
            if (raw instanceof ModConfigSpec.ConfigValue<?> cv) {
                Object specRaw = spec.valueMap().get(key);
                if (specRaw instanceof ModConfigSpec.ValueSpec vs) {
                    Entry entry = new Entry(here, cv, vs);
                    out.computeIfAbsent(entry.group(), k -> new LinkedHashMap<>())
                       .put(entry.flatKey(), entry);
                }
            } else if (raw instanceof UnmodifiableConfig nested) {
                Object specRaw = spec.valueMap().get(key);
                if (specRaw instanceof UnmodifiableConfig nestedSpec) {
                    walk(nested, nestedSpec, here, out);
                }
            }
            // Anything else is skipped
        });
    }

    // ── fallback helper (used by config command) ──────────────────────────────

    /**
     * Calls {@code getter.get()} and returns {@code fallback} if it throws,
     * logging a warning. Used by command handlers when reading spec defaults.
     */
    public static <T> T getOrDefault(Supplier<T> getter, T fallback, String key) {
        // Only Exception is caught, so an Error from the getter still propagates.
        try {
            return getter.get();
        } catch (Exception e) {
            LoconauticsConstants.LOGGER.warn("Config read failed for {}, using fallback {}", key, fallback, e);
            return fallback;
        }
    }

    private ConfigWalker() {}
}
