// Stand-in for Create: a value of Create's config (Create keeps these as config entries of its specs).
package com.simibubi.create.infrastructure.config;

/** One config value with its default; numbers also read as float. */
public class ConfigValue<T> {
    private T value;

    public ConfigValue(T defaultValue) {
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public float getF() {
        return ((Number) value).floatValue();
    }
}
