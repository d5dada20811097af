// Stand-in for Minecraft client: net.minecraft.client.OptionInstance.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    /**
     * Takes only the value, unlike the game's constructor, which also takes a caption, tooltip and
     * value set.
     */
    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
