// Stand-in for Minecraft: net.minecraft.world.level.gameevent.GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Something that happens in a level that listeners such as sculk may hear, within a radius. */
public record GameEvent(int notificationRadius) {
    /** Game events by id (the built-in registries do not list them). */
    private static final Registry<GameEvent> EVENTS = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event")));
    public static final Holder<GameEvent> BLOCK_OPEN = register("block_open");
    public static final Holder<GameEvent> BLOCK_CLOSE = register("block_close");
    public static final Holder<GameEvent> RESONATE_15 = register("resonate_15");

    private static Holder<GameEvent> register(String id) {
        return EVENTS.add(ResourceLocation.withDefaultNamespace(id), new GameEvent(16));
    }
}
