// Stand-in for Minecraft: net.minecraft.network.chat.HoverEvent, what hovering a piece of chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) { return action == wanted ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && action == h.action && value.equals(h.value); }
    @Override public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    public static final class Action<T> {
        /**
         * Sole action; Minecraft also has show_item and show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
