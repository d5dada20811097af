/*
 * Sets up an industrial tank and a fake player that the server's player list knows about. The tank
 * refuses one cerisene bucket from the player. After the console's gamemode command, the same
 * bucket fills the tank. tank comes from IndustrialTankTest. Cleanup removes the player from the
 * list and clears the tank block.
 */
package com.rallarel.loconautics.content.industrial;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static com.rallarel.loconautics.content.industrial.IndustrialTankTest.tank;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** The console's /gamemode makes a player creative, and the industrial tank then takes the fuel from their bucket. */
class GameModeTankBucketTest {
    @Test
    void aPlayerSetToCreativeFromTheConsoleFillsTheIndustrialTankWithABucketOfFuel() {
        BlockPos pos = new BlockPos(1580, 64, 10);
        TestServer.level().setBlockAndUpdate(pos, IndustrialBlocks.TANK.get().defaultBlockState());
        TestServer.tick(2);
        FakePlayer p = fakePlayerLookingNorth("tanker", 1580.5, 64, 12.5);
        // Adding the player to the player list lets the gamemode command find it by the name
        // tanker.
        TestServer.server().getPlayerList().placeNewPlayer(p);
        ItemStack bucket = new ItemStack(CeriseneBlocks.CERISENE_BUCKET.get());

        // The same bucket stack is used in both attempts. The refused first try must leave it
        // usable for the second.
        useOnFace(p, bucket, pos, Direction.UP);
        assertTrue(tank(pos).getFluid().isEmpty(), "the tank refuses a survival player's bucket");
        // TestServer.run returns the command's output lines, which should be this single
        // confirmation.
        assertEquals(List.of("Set tanker's game mode to Creative Mode"), TestServer.run("gamemode creative tanker"));
        useOnFace(p, bucket, pos, Direction.UP);
        // 1000 is exactly one bucket, so the whole bucket went into the tank.
        assertEquals(1000, tank(pos).getFluid().getAmount(), "a creative player's bucket fills it");

        TestServer.server().getPlayerList().remove(p);
        p.discard();
        clearBlocks(pos, pos);
    }
}
