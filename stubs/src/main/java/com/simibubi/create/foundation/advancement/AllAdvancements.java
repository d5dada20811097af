// Stand-in for Create: com.simibubi.create.foundation.advancement.AllAdvancements.
package com.simibubi.create.foundation.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Create's advancements the mod awards, each the server's advancement create:<id>. */
public class AllAdvancements {
    /**
     * Only eleven advancements are defined; Create's list has many more.
     */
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

    public AllAdvancements(String id) {
        this.id = id;
    }

    /** Completes the advancement for a server player, when the server has it. */
    public void awardTo(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        AdvancementHolder holder = serverPlayer.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("create", id));
        if (holder == null) return;
        // Grants each remaining criterion directly, whereas Create fires the advancement's
        // built-in trigger.
        for (String criterion : serverPlayer.getAdvancements().getOrStartProgress(holder).getRemainingCriteria())
            serverPlayer.getAdvancements().award(holder, criterion);
    }

}
