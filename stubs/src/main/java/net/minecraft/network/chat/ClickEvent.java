// Stand-in for Minecraft: net.minecraft.network.chat.ClickEvent, what clicking a piece of chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public Action getAction() { return action; }
    public String getValue() { return value; }

    public enum Action {
        /**
         * Sole action; Minecraft also has OPEN_URL and more.
         */
        RUN_COMMAND("run_command");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String getSerializedName() { return name; }
    }
}
