// Stand-in for Create: com.simibubi.create.foundation.advancement.AllAdvancements.
package com.simibubi.create.foundation.advancement;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** Create's advancements the mod awards; each remembers who earned it. */
public class AllAdvancements {
    public static final AllAdvancements TRAIN = new AllAdvancements("train");
    public static final AllAdvancements CONDUCTOR = new AllAdvancements("conductor");
    public static final AllAdvancements CONTRAPTION_ACTORS = new AllAdvancements("contraption_actors");
    public static final AllAdvancements LONG_TRAIN = new AllAdvancements("long_train");
    public static final AllAdvancements LONG_TRAVEL = new AllAdvancements("long_travel");
    public static final AllAdvancements RED_SIGNAL = new AllAdvancements("red_signal");
    public static final AllAdvancements TRAIN_CRASH = new AllAdvancements("train_crash");
    public static final AllAdvancements TRAIN_CRASH_BACKWARDS = new AllAdvancements("train_crash_backwards");
    public static final AllAdvancements TRAIN_PORTAL = new AllAdvancements("train_portal");
    public static final AllAdvancements TRAIN_ROADKILL = new AllAdvancements("train_roadkill");
    public static final AllAdvancements TRAIN_WHISTLE = new AllAdvancements("train_whistle");

    private final String id;
    private final Set<UUID> awarded = new HashSet<>();

    public AllAdvancements(String id) {
        this.id = id;
    }

    public void awardTo(Player player) {
        awarded.add(player.getUUID());
    }

}
