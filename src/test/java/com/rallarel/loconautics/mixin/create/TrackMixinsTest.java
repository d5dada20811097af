/*
 * Makes a sub-level turned a quarter turn about Y, puts stone at its plot centre and has a player
 * looking along world +z use a track item on it, then checks the track shape as the sub-level's
 * frame sees it. The sub-level is allocated with a default pose and then given the turned pose
 * before any block is placed. In finally the track, the stone and the sub-level are removed, in
 * that order.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Track laid on a sub-level runs along the player's look as the sub-level sees it. */
class TrackMixinsTest {

    @Test
    void trackPlacedOnATurnedSubLevelFollowsTheLookInTheSubLevelsFrame() {
        ServerLevel level = TestServer.level();
        // Allocated with a default pose; the turned pose is set just after, once the plot's centre
        // block is known.
        ServerSubLevel sub = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos floor = sub.getPlot().getCenterBlock();
        // The world point is paired with the centre of the floor block, the turn is a quarter
        // about Y and the scale is one, so the floor sits near x 7200.5, y 70.5 in the world.
        sub.logicalPose().set(new Pose3d(new Vector3d(7200.5, 70.5, 0.5), new Quaterniond().rotateY(Math.PI / 2),
            new Vector3d(floor.getX() + 0.5, floor.getY() + 0.5, floor.getZ() + 0.5), new Vector3d(1, 1, 1)));
        FakePlayer player = ItemUseFixtures.fakePlayer("platelayer");
        // The player stands at z -4.5, five blocks north of the floor's world point.
        player.moveTo(7200.5, 72, -4.5, 0f, 0f); // looking along world +z
        try {
            // The floor is written at its plot position in the level, where the sub-level's blocks
            // live.
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            ItemUseFixtures.useOn(player, new ItemStack(AllBlocks.TRACK.asItem()), floor, Direction.UP);
            // The track is read one block above the floor, where the use placed it.
            assertEquals(TrackShape.XO, level.getBlockState(floor.above()).getValue(TrackBlock.SHAPE),
                "world z is the sub-level's x, a quarter turn away");
        } finally {
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }
}
