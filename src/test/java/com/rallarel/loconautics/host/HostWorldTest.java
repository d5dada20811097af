/*
 * Checks that vanilla world behaviour reaches the mod's blocks and trains. A car driven along a
 * laid track must hurt a real player standing on the rails ahead. A panel switch bound to a
 * redstone lamp must turn the lamp on and then off as the switch is used twice. Both tests work in
 * one corner of the shared test level and clear their blocks, players and train when they finish.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** The world's blocks and entities do what the mod's jobs read from them. */
class HostWorldTest {
    /**
     * All of this file's track and blocks sit near x 7300, z 7300.
     */
    private static final int X0 = 7300;
    private static final int Y = 100;
    private static final int Z = 7300;

    @Test
    void aFastCarHitsAPlayerStandingOnTheTrackAhead() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X0 + 30, Y, Z);
        // The bogey sits at X0 + 5 and the walker at X0 + 12.5, so the walker is 7.5 blocks ahead
        // along the track, at the centre of a block.
        BlockPos bogey = new BlockPos(X0 + 5, Y + 1, Z);
        SableTrain train = TrainFixtures.car(level, bogey, "Express");
        ServerPlayer walker = new ServerPlayer(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "walker"));
        walker.setPos(X0 + 12.5, Y + 1, Z + 0.5);
        TestServer.server().getPlayerList().placeNewPlayer(walker);
        try {
            // One tick lets the walker settle onto the rails before onGround is checked.
            TestServer.tick(1);
            assertTrue(walker.onGround(), "the walker stands on the track");
            // Speed is set again before every tick, so the car is held at 0.6 whatever the tick
            // does to it. The loop ends at the first lost health, or after 40 ticks.
            for (int i = 0; i < 40 && walker.getHealth() == walker.getMaxHealth(); i++) {
                train.setSpeed(0.6);
                TestServer.tick(1);
            }
            assertTrue(walker.getHealth() < walker.getMaxHealth(), "the car ran the walker over");
        } finally {
            TestServer.server().getPlayerList().remove(walker);
            walker.discard();
            // The train is passed in, so it is removed along with the track row.
            clearTrackRow(train, X0, X0 + 30, Y, Z);
        }
    }

    @Test
    void aLampBoundToAPanelSwitchLightsWhileTheSwitchIsOn() {
        // The panel goes on the block above the floor. The lamp, at offset (2, 1, 0), sits at the
        // same height two blocks along x.
        BlockPos floor = new BlockPos(X0, 63, Z + 10);
        BlockPos lamp = floor.offset(2, 1, 0);
        ServerLevel level = TestServer.level();
        level.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        // The switch item carries the lamp's position as its target, and placing it on the panel
        // binds the switch to that lamp.
        item.set(LoconauticsRegistries.SWITCH_TARGET.get(), lamp);
        PanelBlockEntity panel = placePanel(p, floor, item);

        // The first use on the panel's only filled slot turns the switch on.
        useOnSlot(p, ItemStack.EMPTY, floor.above(), onlyFilledSlot(panel));
        // One tick is enough for the lamp to light.
        TestServer.tick(1);
        assertTrue(level.getBlockState(lamp).getValue(BlockStateProperties.LIT));
        // The second use turns the switch off.
        useOnSlot(p, ItemStack.EMPTY, floor.above(), onlyFilledSlot(panel));
        // Five ticks rather than one, because a vanilla redstone lamp goes dark a few ticks after
        // it loses power.
        TestServer.tick(5);
        assertFalse(level.getBlockState(lamp).getValue(BlockStateProperties.LIT));
        // Clears the box from the floor to the lamp, which takes in the panel as well.
        clearBlocks(floor, lamp);
    }
}
