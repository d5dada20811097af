/*
 * Checks the boiler bogey block. Train wheels fit up to four pairs, a wrench flips the piston
 * side, breaking the bogey drops its wheels, and an empty hand opens its frequency menu. A firebox
 * directly above is also found as its boiler. Bogeys are set straight into the level with
 * setBlockAndUpdate, each test at its own x, and are cleared at the end.
 */
package com.rallarel.loconautics.content.boiler.bogey;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class BoilerBogeyBlockTest {
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player() {
        return fakePlayerLookingNorth("fitter", 1180, 65, 60);
    }

    static BlockPos bogey(BlockPos pos) {
        // The bogey is placed directly in its default state, with no player placement, and the
        // position is returned so tests can keep it.
        LEVEL.setBlockAndUpdate(pos, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState());
        return pos;
    }

    @Test
    void wheelsGoOnUpToFourAndDropWhenTheBogeyIsBroken() {
        BlockPos pos = bogey(new BlockPos(1180, 64, 55));
        BoilerBogeyBlockEntity be = (BoilerBogeyBlockEntity) LEVEL.getBlockEntity(pos);
        FakePlayer p = player();
        ItemStack wheels = new ItemStack(LoconauticsRegistries.TRAIN_WHEEL.get(), 6);
        // Five uses draw on one stack of six wheels. Only four are taken, leaving two, so the
        // fifth use must do nothing.
        for (int i = 0; i < 5; i++) useOnFace(p, wheels, pos, Direction.UP);
        assertEquals(4, be.wheelPairs());
        assertEquals(2, wheels.getCount());

        // A wrench on a side flips the pistons.
        boolean rear = BoilerBogeyWheels.pistonsRear(be.getBogeyData());
        useOnFace(p, new ItemStack(AllItems.WRENCH.get()), pos, Direction.EAST);
        assertEquals(!rear, BoilerBogeyWheels.pistonsRear(be.getBogeyData()));

        // The bogey is broken through the player's game mode so its contents drop. All four fitted
        // wheels must be found within two blocks.
        p.gameMode.destroyBlock(pos);
        AABB around = new AABB(pos).inflate(2);
        assertEquals(4, LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(LoconauticsRegistries.TRAIN_WHEEL.get()))
                .stream().mapToInt(e -> e.getItem().getCount()).sum());
        // Every dropped item nearby is discarded so none linger in the shared level.
        LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> true).forEach(ItemEntity::discard);
    }

    @Test
    void emptyHandsOpenTheFrequencyMenu() {
        BlockPos pos = bogey(new BlockPos(1184, 64, 55));
        FakePlayer p = player();
        useOnFace(p, ItemStack.EMPTY, pos, Direction.UP);
        // assertInstanceOf returns the menu already cast, so its holder and ghost slots can be
        // read.
        BoilerBogeyMenu menu = assertInstanceOf(BoilerBogeyMenu.class, p.containerMenu);
        assertEquals(LEVEL.getBlockEntity(pos), menu.contentHolder);
        // The frequency menu must offer eight ghost slots.
        assertEquals(8, menu.ghostInventory.getSlots());
        LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @Test
    void aBogeyUnderABoilerDrawsOnItsPressure() {
        BlockPos pos = bogey(new BlockPos(1188, 64, 55));
        // The firebox is placed on the block directly above the bogey, which is where the bogey
        // must find its boiler.
        BlockPos fire = pos.above();
        FakePlayer p = player();
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        BoilerBogeyBlockEntity be = (BoilerBogeyBlockEntity) LEVEL.getBlockEntity(pos);
        FireboxBlockEntity boiler = be.boiler();
        assertNotNull(boiler);
        assertEquals(fire, boiler.getBlockPos());
        // Cold boiler: no pressure, so no drive whatever the links say.
        assertFalse(be.isPlumbed());
        assertEquals(0.0, be.effectiveRpm());
        LEVEL.setBlockAndUpdate(fire, Blocks.AIR.defaultBlockState());
        LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
