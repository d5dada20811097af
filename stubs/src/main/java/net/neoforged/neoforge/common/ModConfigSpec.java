// Stand-in for NeoForge: net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A config layout: a tree of ValueSpec (rules and defaults) and a parallel tree of ConfigValue
 * handles. Once a data config (normally a TOML file) is accepted, the handles read and write it.
 */
public class ModConfigSpec {
    private final Config spec;
    private final Config values;
    private final Map<List<String>, String> levelComments;
    private Config data;

    private ModConfigSpec(Config spec, Config values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    private static Config newTree() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public boolean isLoaded() {
        return data != null;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Takes the loaded data, puts defaults where a value is missing or invalid, and adds the comments. */
    public void acceptConfig(Config data) {
        this.data = data;
        correct(values, new ArrayList<>());
        if (data instanceof CommentedConfig commented) {
            levelComments.forEach(commented::setComment);
        }
    }

    private void correct(UnmodifiableConfig level, List<String> path) {
        for (Map.Entry<String, Object> entry : level.valueMap().entrySet()) {
            List<String> here = new ArrayList<>(path);
            here.add(entry.getKey());
            if (entry.getValue() instanceof ConfigValue<?> value) {
                ValueSpec valueSpec = spec.get(here);
                Object raw = data.get(here);
                Object converted = raw == null ? null : value.convert(raw);
                if (converted == null || !valueSpec.test(converted)) {
                    data.set(here, value.store(valueSpec.getDefault()));
                }
                if (valueSpec.comment != null && data instanceof CommentedConfig commented) {
                    commented.setComment(here, valueSpec.comment);
                }
            } else if (entry.getValue() instanceof UnmodifiableConfig nested) {
                correct(nested, here);
            }
        }
    }

    /** Writes the data back to its file; data that has no file is left as it is. */
    public void save() {
        if (data instanceof FileConfig file) {
            file.save();
        }
    }

    public static class Builder {
        private final Config spec = newTree();
        private final Config values = newTree();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
            }
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new ValueSpec(Boolean.class, defaultValue, null, comment, translation),
                    new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new ValueSpec(Integer.class, defaultValue, new Range<>(Integer.class, min, max), comment, translation),
                    new IntValue(path(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new ValueSpec(Double.class, defaultValue, new Range<>(Double.class, min, max), comment, translation),
                    new DoubleValue(path(name), defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(name, new ValueSpec(defaultValue.getDeclaringClass(), defaultValue, null, comment, translation),
                    new EnumValue<>(path(name), defaultValue));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(String name, ValueSpec valueSpec, V value) {
            if (spec.contains(value.path)) {
                throw new IllegalArgumentException("Config key defined twice: " + String.join(".", value.path));
            }
            spec.set(value.path, valueSpec);
            values.set(value.path, value);
            created.add(value);
            comment = null;
            translation = null;
            return value;
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for " + String.join(".", currentPath));
            }
            ModConfigSpec built = new ModConfigSpec(spec, values, levelComments);
            created.forEach(value -> value.owner = built);
            return built;
        }
    }

    /** One entry's rules: its class, default, optional range, comment and translation key. */
    public static class ValueSpec {
        private final Class<?> clazz;
        private final Object defaultValue;
        private final Range<?> range;
        private final String comment;
        private final String translationKey;

        private ValueSpec(Class<?> clazz, Object defaultValue, Range<?> range, String comment, String translationKey) {
            this.clazz = clazz;
            this.defaultValue = defaultValue;
            this.range = range;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public Range<?> getRange() {
            return range;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public boolean test(Object value) {
            if (value == null) {
                return false;
            }
            return range != null ? range.test(value) : clazz.isInstance(value);
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        private Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public Class<V> getClazz() {
            return clazz;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            if (!clazz.isInstance(value)) {
                return false;
            }
            V v = clazz.cast(value);
            return min.compareTo(v) <= 0 && max.compareTo(v) >= 0;
        }
    }

    /** A handle on one entry; before the spec is loaded it reads as its default. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        ModConfigSpec owner;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        @Override
        public T get() {
            // Before the spec is loaded, this stub returns the default. NeoForge's ConfigValue.get
            // instead throws IllegalStateException until the config is loaded.
            if (owner == null || owner.data == null) {
                return defaultValue;
            }
            Object raw = owner.data.get(path);
            T value = raw == null ? null : convert(raw);
            return value == null ? defaultValue : value;
        }

        public void set(T value) {
            if (owner == null || owner.data == null) {
                throw new IllegalStateException("Config " + String.join(".", path) + " set before it was loaded");
            }
            owner.data.set(path, store(value));
        }

        /** The stored form of a raw file value as T, or null when it has the wrong type. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        Object store(Object value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    /** Enum entries are kept in the file by constant name. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> enumClass;

        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            if (enumClass.isInstance(raw)) {
                return enumClass.cast(raw);
            }
            for (T constant : enumClass.getEnumConstants()) {
                // Names must match exactly here, while NeoForge's defineEnum by default reads enum
                // names without regard to case.
                if (constant.name().equals(String.valueOf(raw))) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        Object store(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }
}
