/*
 * Checks that dashboard boards placed side by side link into runs, hold parts in their top row and
 * split when one is removed. Six boards are placed from a fake player onto stone along x
 * 2010–2015. Adjacent pairs are counted as joined when both boards have their facing flags set,
 * and a run of five gives four joins. Levers then fill the first board's two top slots, and a
 * third is refused. Air is set at the middle board, and the boards next to it must lose their link
 * toward it.
 */
package com.rallarel.loconautics.content.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class DashboardBlockTest {

    @Test
    void boardsJoinInRunsOfFiveAndHoldTwoParts() {
        ServerLevel level = TestServer.level();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dash"));
        // The player stands two blocks south of the middle boards (z 4.5) and faces north (yaw
        // 180).
        player.moveTo(2012.5, 64, 4.5, 180, 0);
        for (int i = 0; i < 6; i++) {
            BlockPos floor = new BlockPos(2010 + i, 63, 0);
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            ItemStack board = new ItemStack(DashboardBlocks.DASHBOARD_ITEMS.get(DyeColor.RED).get());
            // Each board is placed by a click at the centre of the stone's top face.
            use(level, player, board, floor, Direction.UP, Vec3.atCenterOf(floor).add(0, 0.5, 0));
        }
        // A pair is counted only when both boards have at least one join flag and joined()
        // confirms the flags face each other.
        int joins = 0;
        for (int i = 0; i < 5; i++) {
            BlockState a = level.getBlockState(new BlockPos(2010 + i, 64, 0));
            BlockState b = level.getBlockState(new BlockPos(2011 + i, 64, 0));
            assertTrue(a.getBlock() instanceof DashboardBlock && b.getBlock() instanceof DashboardBlock);
            boolean ab = a.getValue(DashboardBlock.JOIN_CW) || a.getValue(DashboardBlock.JOIN_CCW);
            if (ab && (b.getValue(DashboardBlock.JOIN_CW) || b.getValue(DashboardBlock.JOIN_CCW))
                    && joined(a, b)) joins++;
        }
        // Six boards in a line: one full run of five, the sixth on its own.
        assertEquals(4, joins);

        // The top row has two slots, one per half: once both hold a lever, a third is not taken.
        BlockPos pos = new BlockPos(2010, 64, 0);
        // The x offsets 0.2 and 0.8 hit the left and right halves of the top row, and the third
        // lever aims at the already filled left half. The first two levers are used up (count 0),
        // and the third stays in its stack (count 1).
        double[] xs = {0.2, 0.8, 0.2};
        for (int i = 0; i < 3; i++) {
            ItemStack lever = new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get());
            use(level, player, lever, pos, Direction.UP, new Vec3(pos.getX() + xs[i], pos.getY() + 0.9, pos.getZ() + 0.5));
            assertEquals(i < 2 ? 0 : 1, lever.getCount(), "lever " + i);
        }
        DashboardBlockEntity panel = (DashboardBlockEntity) level.getBlockEntity(pos);
        assertNotNull(panel.getPart(PanelSlot.TOP_LEFT));
        assertNotNull(panel.getPart(PanelSlot.TOP_RIGHT));
        // Exactly two parts are on the board: the refused third lever added nothing.
        assertEquals(2, panel.partCount());

        // Breaking the third board splits the run: its neighbours no longer point at the hole.
        level.setBlockAndUpdate(new BlockPos(2012, 64, 0), Blocks.AIR.defaultBlockState());
        // The boards on each side of the hole stay joined to their other neighbours.
        assertTrue(joined(level.getBlockState(new BlockPos(2010, 64, 0)), level.getBlockState(new BlockPos(2011, 64, 0))));
        assertTrue(joined(level.getBlockState(new BlockPos(2013, 64, 0)), level.getBlockState(new BlockPos(2014, 64, 0))));
        BlockState west = level.getBlockState(new BlockPos(2011, 64, 0));
        BlockState east = level.getBlockState(new BlockPos(2013, 64, 0));
        // A board inside a run has both flags set, while one at the end of a run has at most one,
        // which is what 2011 and 2013 become.
        assertFalse(west.getValue(DashboardBlock.JOIN_CW) && west.getValue(DashboardBlock.JOIN_CCW));
        assertFalse(east.getValue(DashboardBlock.JOIN_CW) && east.getValue(DashboardBlock.JOIN_CCW));

        // Both the board row and the stone row are cleared, so later tests find the area empty.
        for (int i = 0; i < 6; i++) {
            level.setBlockAndUpdate(new BlockPos(2010 + i, 64, 0), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(2010 + i, 63, 0), Blocks.AIR.defaultBlockState());
        }
    }

    /** Two neighbours along x are joined when the flags facing each other are both set. */
    private static boolean joined(BlockState west, BlockState east) {
        // Only the west board's facing is read, so the check holds only when both boards share a
        // facing.
        Direction facing = west.getValue(DashboardBlock.FACING);
        // JOIN_CW points to facing.getClockWise().
        boolean westPointsEast = facing.getClockWise() == Direction.EAST
                ? west.getValue(DashboardBlock.JOIN_CW) : west.getValue(DashboardBlock.JOIN_CCW);
        // Example: facing NORTH, clockwise is EAST. The west board must then have JOIN_CW, and the
        // east board, whose clockwise is not WEST, must have JOIN_CCW.
        boolean eastPointsWest = facing.getClockWise() == Direction.WEST
                ? east.getValue(DashboardBlock.JOIN_CW) : east.getValue(DashboardBlock.JOIN_CCW);
        return westPointsEast && eastPointsWest;
    }

    /**
     * The same right-click path as PanelFixtures.use, written against a level passed in.
     */
    private static void use(ServerLevel level, FakePlayer player, ItemStack stack, BlockPos pos, Direction face, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }
}
