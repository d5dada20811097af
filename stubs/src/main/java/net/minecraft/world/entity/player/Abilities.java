// Stand-in for Minecraft: net.minecraft.world.entity.player.Abilities.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build, take damage. */
public class Abilities {
    /**
     * Unlike Minecraft's, there are no invulnerable, mayfly or speed fields.
     */
    public boolean flying;
    public boolean instabuild;
    public boolean mayBuild = true;
}
