// Stand-in for Catnip: net.createmod.catnip.config.ConfigBase, the base of a mod's config group, with its integer entries.
package net.createmod.catnip.config;

/** A group of config entries; each entry is defined by a call naming its default, range and comment. */
public abstract class ConfigBase {
    /** Defines an integer entry holding {@code current}, allowed from {@code min} to {@code max}. */
    protected ConfigInt i(int current, int min, int max, String name, String... comment) {
        // Ignores range, name and comment; get() always gives the default, unlike Catnip.
        return new ConfigInt(current);
    }

    /** An integer entry of the config. */
    public static class ConfigInt {
        private final int value;

        ConfigInt(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }
    }
}
