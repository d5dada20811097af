/*
 * Builds and plays a staggered arrival chime from the sound-capable blocks across a train's
 * connected sub-levels. start records each playable block's sub-level id, plot position and
 * projection onto the heading, then turns each block's gap behind the frontmost projection into a
 * step number. The caller then keeps calling tick until it returns false; every second call plays
 * all sources of the current step and moves to the next. Each play resolves the sub-level again
 * and reads the block afresh, so the sound follows the train's current pose.
 */
package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.TrainHorn;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.equipment.bell.AbstractBellBlockEntity;
import com.simibubi.create.content.trains.entity.ArrivalSoundQueue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a train's arrival chime: every block on the consist that can play an arrival sound,
 * front to back along the heading, one step per block of distance from the front. Two ticks
 * per step.
 *
 * <p>Block positions are recorded when the chime starts; each sound is placed at the block's
 * current world position when it plays.
 */
public final class ArrivalChime {
    private static final float VOLUME = 5F;

    private final ServerLevel level;
    /**
     * Built once in start and only read afterwards; several sources can share a step.
     */
    private final List<Source> sources;
    private final int lastStep;
    /**
     * step is the next step to play; ticks counts tick calls, used only for its parity.
     */
    private int step;
    private int ticks;

    private record Source(UUID subLevel, BlockPos pos, int step) {
    }

    private ArrivalChime(ServerLevel level, List<Source> sources, int lastStep) {
        this.level = level;
        this.sources = sources;
        this.lastStep = lastStep;
    }

    /** Gathers the consist's arrival sources, or {@code null} when it carries none. */
    public static @Nullable ArrivalChime start(SableTrain train, Vec3 heading) {
        // Without a level or a car sub-level there is nothing to scan, so no chime is made.
        ServerLevel level = train.level();
        UUID id = train.car() == null ? null : train.car().subLevelId();
        if (level == null || id == null) return null;

        // Parallel lists: index i in subs, positions and reaches describes the same block.
        List<UUID> subs = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        List<Double> reaches = new ArrayList<>();
        for (UUID member : TrainConsist.connectedSubLevels(level, id)) {
            ServerSubLevel sub = SubLevelData.resolve(level, member);
            SubLevelBlocks.forEachBlock(sub, (pos, state) -> {
                if (ArrivalSoundQueue.isPlayable(state)) {
                    subs.add(member);
                    positions.add(pos.immutable());
                    // Projects the block centre's world position onto the heading, so a larger
                    // value lies further forward.
                    reaches.add(sub.logicalPose().transformPosition(Vec3.atCenterOf(pos)).dot(heading));
                }
                return true;
            });
        }
        if (positions.isEmpty()) return null;

        double front = reaches.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        List<Source> sources = new ArrayList<>();
        int lastStep = 0;
        for (int i = 0; i < positions.size(); i++) {
            // Rounded gap behind the front, one step per unit of heading; e.g. front 10.4 and
            // reach 7.6 give round(2.8) = 3.
            int step = (int) Math.round(front - reaches.get(i));
            sources.add(new Source(subs.get(i), positions.get(i), step));
            lastStep = Math.max(lastStep, step);
        }
        return new ArrivalChime(level, sources, lastStep);
    }

    /** @return false once the whole chime has played. */
    public boolean tick() {
        // Post-increment means calls with ticks 0, 2, 4 play, while odd calls only wait.
        if (ticks++ % 2 != 0) return true;
        for (Source source : sources) if (source.step() == step) play(source);
        // With lastStep 3, steps 0 to 3 play and the call that plays step 3 returns false.
        return ++step <= lastStep;
    }

    private void play(Source source) {
        ServerSubLevel sub = SubLevelData.resolve(level, source.subLevel());
        // The sub-level may be gone or removed since start; its source is then skipped silently.
        if (sub == null || sub.isRemoved()) return;
        // Positions are in the sub-level's own plot, so the block state is read there while the
        // sound is placed at the transformed world position.
        ServerLevel plotLevel = sub.getLevel();
        BlockState state = plotLevel.getBlockState(source.pos());
        Vec3 at = sub.logicalPose().transformPosition(Vec3.atCenterOf(source.pos()));

        if (state.getBlock() instanceof BellBlock) {
            SoundEvent bell = AllBlocks.HAUNTED_BELL.has(state)
                    ? AllSoundEvents.HAUNTED_BELL_USE.getMainEvent()
                    : SoundEvents.BELL_BLOCK;
            playAt(at, bell, 1);
            swing(plotLevel, source.pos(), state);
        }
        if (state.getBlock() instanceof NoteBlock) {
            // Semitone pitch centred on note 12: note 0 gives 0.5, note 12 gives 1, note 24 gives
            // 2.
            float pitch = (float) Math.pow(2, (state.getValue(NoteBlock.NOTE) - 12) / 12D);
            playAt(at, state.getValue(NoteBlock.INSTRUMENT).getSoundEvent().value(), pitch);
        }
        if (state.getBlock() instanceof WhistleBlock) {
            TrainHorn.blow(level, source.pos(), true);
        }
    }

    /** Swings the bell through its block entity, or with a block event when it has none. */
    private static void swing(ServerLevel plotLevel, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(BellBlock.FACING);
        if (plotLevel.getBlockEntity(pos) instanceof AbstractBellBlockEntity bell) {
            bell.ring(plotLevel, pos, facing);
        } else {
            // The bell's facing is passed as the block event's parameter.
            plotLevel.blockEvent(pos, state.getBlock(), 1, facing.get3DDataValue());
        }
    }

    private void playAt(Vec3 at, SoundEvent event, float pitch) {
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.NEUTRAL, VOLUME, pitch);
    }
}
