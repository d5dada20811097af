/*
 * Exercises a boiler bogey's two link inputs, speed and direction, against transmitters that hang
 * from a second bogey block three blocks east. Each transmitter is keyed by a pair of item stacks
 * and sends a signal strength. The test binds each input, checks that it follows only its own
 * pair, then rebinds speed to a new pair. After the rebind, the old pair must no longer reach the
 * bogey, while direction must still work. Transmitters are released and both blocks cleared in the
 * finally block, so a failed assertion leaves nothing on the network or in the world.
 */
package com.rallarel.loconautics.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelLinkTransmitter;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A boiler bogey listens on two link frequencies of its throttle pair, each feeding its own input. */
class RedstoneLinkPairTest {
    private static final BlockPos BOGEY = new BlockPos(9010, 100, 10);
    /**
     * A second bogey block is placed here only to give both transmitters a block entity to belong
     * to.
     */
    private static final BlockPos SENDER = BOGEY.offset(3, 0, 0);

    @Test
    void eachFrequencyOfThePairDrivesItsOwnInputAndARebindLeavesTheOldOne() {
        ServerLevel level = TestServer.level();
        level.setBlock(BOGEY, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(), 3);
        level.setBlock(SENDER, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(), 3);
        BoilerBogeyBlockEntity bogey = (BoilerBogeyBlockEntity) level.getBlockEntity(BOGEY);
        // Speed is keyed by quartz plus gold. Direction is keyed by emerald with an empty second
        // slot, so an empty stack is part of a key.
        PanelLinkTransmitter speed = new PanelLinkTransmitter(level.getBlockEntity(SENDER), new ItemStack(Items.QUARTZ), new ItemStack(Items.GOLD_INGOT));
        PanelLinkTransmitter direction = new PanelLinkTransmitter(level.getBlockEntity(SENDER), new ItemStack(Items.EMERALD), ItemStack.EMPTY);
        try {
            // The signal is sent before the bogey binds, so the expected power of 9 shows that
            // binding reads what is already on the frequency, with no further transmit.
            speed.transmit(level, 9);
            bogey.setSpeedFrequency(new ItemStack(Items.QUARTZ), new ItemStack(Items.GOLD_INGOT));
            assertEquals(9, bogey.speedPower(), "primed with the signal already on its frequency");
            bogey.setDirectionFrequency(new ItemStack(Items.EMERALD), ItemStack.EMPTY);
            assertFalse(bogey.isReversed(), "nothing sends on the direction frequency yet");

            // Strength 7 on the direction pair makes the bogey reversed, while speed must still
            // read the 9 sent earlier.
            direction.transmit(level, 7);
            assertTrue(bogey.isReversed(), "the second receiver feeds the direction input");
            assertEquals(9, bogey.speedPower(), "and leaves the speed alone");
            speed.transmit(level, 4);
            assertEquals(4, bogey.speedPower());
            assertTrue(bogey.isReversed());

            // Rebinding to iron with an empty second slot drops speed to 0, since nothing sends on
            // it. The 12 later sent on the old quartz and gold pair must then not reach the bogey.
            bogey.setSpeedFrequency(new ItemStack(Items.IRON_INGOT), ItemStack.EMPTY);
            assertEquals(0, bogey.speedPower(), "nothing sends on the new frequency");
            speed.transmit(level, 12);
            assertEquals(0, bogey.speedPower(), "the old receiver left the network");
            assertTrue(bogey.isReversed(), "the direction receiver was filed again on the rebind");
        } finally {
            // Both transmitters are released before the sender block they hang from is cleared.
            speed.release(level);
            direction.release(level);
            level.setBlock(BOGEY, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(SENDER, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
