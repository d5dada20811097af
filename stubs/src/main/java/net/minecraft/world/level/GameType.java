// Stand-in for Minecraft: net.minecraft.world.level.GameType, a player's game mode (survival and creative only).
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL("survival", "Survival Mode"),
    CREATIVE("creative", "Creative Mode");

    private final String name;
    private final String displayName;

    GameType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** The name the /gamemode command takes. */
    public String getName() { return name; }

    /**
     * Literal English text here; Minecraft gives a translatable component keyed by the mode's
     * name.
     */
    public Component getLongDisplayName() { return Component.literal(displayName); }

    /** A creative player builds instantly. */
    public void updatePlayerAbilities(Abilities abilities) { abilities.instabuild = this == CREATIVE; }
}
