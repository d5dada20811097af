/*
 * Checks that a steam whistle used on the east face of a ribbed boiler body is placed raised, and
 * that it stays only while the block behind it is a boiler. The support is swapped in place with
 * setBlock: first for another colour of boiler, which keeps the whistle, then for stone, which
 * drops it. There is no finally, so a failed assertion leaves the boiler at its spot.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.simibubi.create.AllBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class WhistleOnBoilerTest {
    private final ServerLevel level = TestServer.level();

    /**
     * Builds the block id from the colour and a fixed suffix and looks it up in the block
     * registry.
     */
    private BlockState body(String color) {
        return BuiltInRegistries.BLOCK.get(LoconauticsConstants.id(color + "_ribbed_boiler_body")).defaultBlockState();
    }

    @Test
    void aWhistleOnABoilerSitsRaisedAndStaysWhileItsSupportIsABoiler() {
        BlockPos boiler = new BlockPos(8340, 64, 0);
        level.setBlock(boiler, body("red"), 3);
        ItemUseFixtures.useOnFace(ItemUseFixtures.fakePlayer("whistler"), AllBlocks.STEAM_WHISTLE.asStack(), boiler, Direction.EAST);
        // The whistle lands in the block east of the boiler, the face it was used on.
        BlockPos whistle = boiler.relative(Direction.EAST);
        assertTrue(AllBlocks.STEAM_WHISTLE.has(level.getBlockState(whistle)));
        assertTrue(level.getBlockState(whistle).getValue(BoilerAttach.RAISED));

        // A boiler of another colour is still a boiler, so the whistle stays.
        level.setBlock(boiler, body("blue"), 3);
        assertTrue(AllBlocks.STEAM_WHISTLE.has(level.getBlockState(whistle)));
        // Stone no longer supports the whistle, so it is gone after this update.
        level.setBlock(boiler, Blocks.STONE.defaultBlockState(), 3);
        assertFalse(AllBlocks.STEAM_WHISTLE.has(level.getBlockState(whistle)));
        // Clears the boiler spot; the whistle was already removed.
        level.setBlock(boiler, Blocks.AIR.defaultBlockState(), 3);
    }
}
