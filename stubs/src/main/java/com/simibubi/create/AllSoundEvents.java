// Stand-in for Create: com.simibubi.create.AllSoundEvents.
package com.simibubi.create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Create's sounds the mod plays; each plays a vanilla sound event through the level. */
public class AllSoundEvents {
    /**
     * Each entry plays one vanilla sound event here; Create's entries are its own sound events,
     * registered under its namespace.
     */
    public static final SoundEntry CONFIRM = new SoundEntry(SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.PLAYERS);
    public static final SoundEntry DENY = new SoundEntry(SoundEvents.STONE_BUTTON_CLICK_OFF, SoundSource.PLAYERS);
    public static final SoundEntry STEAM = new SoundEntry(SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL);
    public static final SoundEntry CONTRAPTION_ASSEMBLE = new SoundEntry(SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS);
    public static final SoundEntry CONTRAPTION_DISASSEMBLE = new SoundEntry(SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS);
    public static final SoundEntry HAUNTED_BELL_USE = new SoundEntry(SoundEvents.BELL_BLOCK, SoundSource.BLOCKS);

    public static void playItemPickup(Player player) {
        player.level().playSound(null, player.blockPosition(), SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.PLAYERS, .2f, 1f);
    }

    /** A sound with its category. */
    public static class SoundEntry {
        private final SoundEvent event;
        private final SoundSource category;

        public SoundEntry(SoundEvent event, SoundSource category) {
            this.event = event;
            this.category = category;
        }

        public SoundEvent getMainEvent() {
            return event;
        }

        public void playOnServer(Level world, Vec3i pos) {
            playOnServer(world, pos, 1, 1);
        }

        public void playOnServer(Level world, Vec3i pos, float volume, float pitch) {
            play(world, null, Vec3.atCenterOf(pos), volume, pitch);
        }

        public void playAt(Level world, Vec3 pos, float volume, float pitch, boolean fade) {
            play(world, null, pos, volume, pitch);
        }

        public void play(Level world, Player entity, Vec3 pos, float volume, float pitch) {
            world.playSound(entity, pos.x, pos.y, pos.z, event, category, volume, pitch);
        }
    }
}
