/*
 * Covers cerisene's registrations, its heat that rises near fire and falls without it, and a fully
 * heated block going off and setting off a neighbour after a delay. It also covers the debug
 * command's report on the block under the crosshair and an engine running on cerisene warming a
 * block only up to ENGINE_MAX_HEAT. The tests place blocks through the shared fixtures, read heat
 * from the block state, advance time in multiples of CeriseneTuning intervals, and clear their
 * area afterwards.
 */
package com.rallarel.loconautics.content.cerisene;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class CeriseneTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /** A player whose chat lines are kept. */
    static final class Listener extends FakePlayer {
        final List<String> chat = new ArrayList<>();
        /**
         * Every Listener gets a random UUID, so several can exist at once without clashing.
         */
        Listener() { super(LEVEL, new GameProfile(UUID.randomUUID(), "chemist")); }
        /**
         * Each system message is stored as plain text, so tests can compare chat with exact
         * strings.
         */
        @Override public void sendSystemMessage(Component message, boolean overlay) { chat.add(message.getString()); }
    }

    /**
     * Places a cerisene block by item use at pos and returns the same pos so callers can keep it
     * in one expression.
     */
    static BlockPos placeBlock(BlockPos pos) {
        useOn(fakePlayer("miner"), new ItemStack(CeriseneBlocks.CERISENE_BLOCK_ITEM.get()), pos);
        return pos;
    }

    /**
     * Heat is stored as the HEAT block state property, so reading it needs no block entity.
     */
    static int heat(BlockPos pos) {
        return LEVEL.getBlockState(pos).getValue(CeriseneBlock.HEAT);
    }

    @Test
    void ceriseneItemsBlocksAndFluidsAreRegistered() {
        // Items, blocks and fluids are checked in their own registries, with each id passed as the
        // failure message.
        for (String id : new String[]{"raw_cerisene", "cerisene_block", "cerisene_bucket"})
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", id)), id);
        for (String id : new String[]{"cerisene_block", "cerisene_fluid"})
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", id)), id);
        for (String id : new String[]{"cerisene", "flowing_cerisene"})
            assertTrue(BuiltInRegistries.FLUID.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", id)), id);
    }

    @Test
    void fireHeatsTheBlockAndItCoolsWithoutIt() {
        BlockPos pos = placeBlock(new BlockPos(1300, 64, 10));
        // The fire is two blocks east, inside the block's heating range.
        LEVEL.setBlockAndUpdate(pos.offset(2, 0, 0), Blocks.FIRE.defaultBlockState());
        // Three intervals plus one tick give three heating steps, so heat reads 3; the extra tick
        // makes sure the third step has run.
        TestServer.tick(3 * CeriseneTuning.HEAT_INTERVAL_TICKS + 1);
        assertEquals(3, heat(pos));
        // With the fire gone it cools one level a step.
        LEVEL.setBlockAndUpdate(pos.offset(2, 0, 0), Blocks.AIR.defaultBlockState());
        // One interval without fire takes heat from 3 to 2.
        TestServer.tick(CeriseneTuning.HEAT_INTERVAL_TICKS);
        assertEquals(2, heat(pos));
        // The cleared square also removes the fire cell two blocks east.
        clearBlocks(pos.offset(-2, 0, -2), pos.offset(2, 0, 2));
    }

    @Test
    void aBlockAtFullHeatGoesOffAndSetsOffItsNeighbours() {
        BlockPos pos = placeBlock(new BlockPos(1310, 64, 10));
        // The second block is directly above the first, where the chain is expected to reach.
        BlockPos next = placeBlock(pos.relative(Direction.UP));
        LEVEL.setBlockAndUpdate(pos.offset(2, 0, 0), Blocks.FIRE.defaultBlockState());
        // At most 60 heating intervals, stopping as soon as the lower block is no longer cerisene.
        for (int i = 0; i < 60 && LEVEL.getBlockState(pos).is(CeriseneBlocks.CERISENE_BLOCK.get()); i++)
            TestServer.tick(CeriseneTuning.HEAT_INTERVAL_TICKS);
        assertFalse(LEVEL.getBlockState(pos).is(CeriseneBlocks.CERISENE_BLOCK.get()));
        // One tick past CHAIN_DELAY_TICKS gives the delayed set-off time to reach the block above.
        TestServer.tick(CeriseneTuning.CHAIN_DELAY_TICKS + 1);
        assertFalse(LEVEL.getBlockState(next).is(CeriseneBlocks.CERISENE_BLOCK.get()));
        // The cleared box reaches lower and higher than in the other tests to cover whatever the
        // blast left.
        clearBlocks(pos.offset(-2, -2, -2), pos.offset(2, 3, 2));
    }

    @Test
    void theDebugCommandReadsTheBlockUnderTheCrosshair() {
        BlockPos pos = placeBlock(new BlockPos(1320, 64, 10));
        // The fire two blocks north is within range, which the command reports as a heat source.
        LEVEL.setBlockAndUpdate(pos.offset(0, 0, -2), Blocks.FIRE.defaultBlockState());
        Listener p = new Listener();
        // Subtracting the eye height puts the eyes at y 64.5, level with the block's centre, three
        // blocks south of it and looking north.
        p.moveTo(1320.5, 64.5 - p.getEyeHeight() + 0.0, 13.5, 180f, 0f); // three blocks south, looking north
        // The command source is the listener itself, at permission level 2, so the reply goes into
        // its chat list.
        CommandSourceStack source = new CommandSourceStack(p, p.position(), Vec2.ZERO, LEVEL, 2, "chemist",
                Component.literal("chemist"), LEVEL.getServer(), p);
        LEVEL.getServer().getCommands().performPrefixedCommand(source, "/dbgloco cerisene");
        // No ticks have passed since placement, so heat is still 0.
        assertEquals(List.of("cerisene heat 0/4, heat source in range"), p.chat);

        // Clearing removes the block and the fire, so the same command must find nothing to read.
        clearBlocks(pos.offset(-2, 0, -2), pos.offset(2, 0, 2));
        p.chat.clear();
        LEVEL.getServer().getCommands().performPrefixedCommand(source, "/dbgloco cerisene");
        assertEquals(List.of("no block under the crosshair"), p.chat);
    }

    @Test
    void aRunningEngineWarmsTheBlockOnlyToOneBelowTheTop() {
        BlockPos pos = placeBlock(new BlockPos(1330, 64, 10));
        // The engine stands two blocks east of the block.
        BlockPos enginePos = pos.offset(2, 0, 0);
        LEVEL.setBlockAndUpdate(enginePos, com.rallarel.loconautics.content.combustion.SmallEngineBlocks.ENGINES
                .get(net.minecraft.world.item.DyeColor.RED).get().defaultBlockState());
        // The engine is given 1000 mB of cerisene through its fluid capability, queried with no
        // side.
        LEVEL.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, enginePos, null)
                .fill(new net.neoforged.neoforge.fluids.FluidStack(CeriseneBlocks.CERISENE.get(), 1000),
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        // Six heating intervals and one extra tick pass, yet heat must have stopped at
        // ENGINE_MAX_HEAT.
        TestServer.tick(6 * CeriseneTuning.HEAT_INTERVAL_TICKS + 1);
        assertEquals(CeriseneTuning.ENGINE_MAX_HEAT, heat(pos));
        clearBlocks(pos.offset(-2, 0, -2), pos.offset(2, 0, 2));
    }
}
