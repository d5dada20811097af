// Stand-in for NeoForge: net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue {
    }
    public static class DoubleValue {
    }
    public static class EnumValue {
    }
    public static class IntValue {
    }
    public static class Range {
    }
    public static class ValueSpec {
    }
}
