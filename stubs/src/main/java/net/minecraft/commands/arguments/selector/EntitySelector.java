// Stand-in for Minecraft: net.minecraft.commands.arguments.selector.EntitySelector, a parsed @s/@p/@a/@e/@r, player name or UUID.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final char kind;
    private final String name;
    private final UUID id;

    /** kind is one of s, p, a, e, r; or 0 with a player name or an entity UUID. */
    public EntitySelector(char kind, String name, UUID id) {
        this.kind = kind;
        this.name = name;
        this.id = id;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        List<Entity> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.getEntity() != null) out.add(source.getEntity()); }
            case 'a' -> out.addAll(players);
            // Only the source's level is searched and dead entities are kept; Minecraft's plain @e
            // covers every level and skips dead entities.
            case 'e' -> { for (Entity e : source.getLevel().getAllEntities()) out.add(e); }
            case 'p' -> players.stream().filter(p -> p.level() == source.getLevel())
                .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(out::add);
            case 'r' -> { if (!players.isEmpty()) out.add(players.get(source.getLevel().getRandom().nextInt(players.size()))); }
            default -> {
                if (id != null) {
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        Entity e = level.getEntity(id);
                        if (e != null) out.add(e);
                    }
                } else {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                    if (player != null) out.add(player);
                }
            }
        }
        return out;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
}
