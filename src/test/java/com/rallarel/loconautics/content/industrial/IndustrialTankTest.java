/*
 * Covers the industrial fluid parts. It checks that they are registered and accepted by Create's
 * pipe and pump block entity types. It checks that stacked tank cells merge into one tank that
 * shares its fluid, toggles its windows together and splits its fluid bottom first when cut. It
 * checks that a cell placed from a stack carrying tank data leaves the rest of the stack
 * unchanged. Finally, it checks that a cell which would join tanks of different fluids is refused.
 * player and tank are static helpers, and GameModeTankBucketTest uses tank too. Each test works in
 * its own x column near 1500 to 1523 and clears it at the end.
 */
package com.rallarel.loconautics.content.industrial;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

class IndustrialTankTest {
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player() {
        // The player stands at 1500, 70, 0 looking north, and the tests place cells and wrench
        // through useOnFace.
        return fakePlayerLookingNorth("plumber", 1500, 70, 0);
    }

    static IndustrialTankBlockEntity tank(BlockPos pos) {
        return (IndustrialTankBlockEntity) LEVEL.getBlockEntity(pos);
    }

    @Test
    void industrialFluidPartsAreRegisteredAndJoinCreatesBlockEntities() {
        for (String id : new String[]{"industrial_pipe", "industrial_glass_pipe", "industrial_pump", "industrial_smart_pipe",
                "industrial_valve", "industrial_fluid_tank"})
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", id)), id);
        // The glass pipe exists as a block but has no item of its own.
        assertFalse(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", "industrial_glass_pipe")));
        assertTrue(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("loconautics", "industrial_fluid_tank")) instanceof IndustrialTankItem);
        assertTrue(AllBlockEntityTypes.FLUID_PIPE.get().isValid(IndustrialBlocks.PIPE.get().defaultBlockState()));
        assertTrue(AllBlockEntityTypes.MECHANICAL_PUMP.get().isValid(IndustrialBlocks.PUMP.get().defaultBlockState()));
        // Given a range of 16, pumpRange returns 24 for the industrial pump and leaves 16
        // unchanged for stone.
        assertEquals(24, IndustrialBlocks.pumpRange(IndustrialBlocks.PUMP.get().defaultBlockState(), 16));
        assertEquals(16, IndustrialBlocks.pumpRange(Blocks.STONE.defaultBlockState(), 16));
    }

    @Test
    void stackedCellsFormOneTankThatSplitsItsLiquidBottomFirstWhenCut() {
        BlockPos bottom = new BlockPos(1500, 64, 10);
        clearBlocks(bottom, bottom.above(6));
        FakePlayer p = player();
        // Math.max(0, i - 1) targets bottom, bottom, then middle for i = 0, 1, 2, and the asserts
        // below expect cells at bottom, middle and top. Each stack holds 4 items.
        for (int i = 0; i < 3; i++) useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get(), 4), bottom.above(Math.max(0, i - 1)), Direction.UP);
        TestServer.tick(2);
        BlockPos middle = bottom.above(), top = bottom.above(2);
        // The lowest cell becomes the controller of the whole three-cell tank, and the top cell
        // points back to it.
        assertTrue(tank(bottom).isController());
        assertEquals(3, tank(bottom).getSize());
        assertEquals(bottom, tank(top).getControllerPos());

        int cell = IndustrialTankBlockEntity.cellCapacity();
        IFluidHandler handler = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, top, Direction.UP);
        // Offering 100 cells through the top cell's handler, the simulation accepts exactly 3
        // cells, the whole merged tank.
        assertEquals(3 * cell, handler.fill(new FluidStack(Fluids.WATER, 100 * cell), IFluidHandler.FluidAction.SIMULATE));
        // Puts in 1.5 cells, which makes the comparator output positive and gives the split tested
        // below a fractional part.
        handler.fill(new FluidStack(Fluids.WATER, cell + cell / 2), IFluidHandler.FluidAction.EXECUTE);
        assertTrue(LEVEL.getBlockState(bottom).getAnalogOutputSignal(LEVEL, bottom) > 0);

        // A wrench toggles the windows of the whole tank.
        boolean window = LEVEL.getBlockState(bottom).getValue(IndustrialTankBlock.WINDOW);
        // The wrench is used on the top cell, yet the bottom cell also flips, so the toggle
        // applies to the whole tank.
        useOnFace(p, new ItemStack(com.simibubi.create.AllItems.WRENCH.get()), top, Direction.NORTH);
        assertEquals(!window, LEVEL.getBlockState(bottom).getValue(IndustrialTankBlock.WINDOW));
        assertEquals(!window, LEVEL.getBlockState(top).getValue(IndustrialTankBlock.WINDOW));

        // Cut in the middle: the lower piece fills first, the upper one gets the rest.
        LEVEL.destroyBlock(middle, false, null, 512);
        TestServer.tick(2);
        assertEquals(1, tank(bottom).getSize());
        // Worked case: 1.5 cells meet a bottom piece of size 1, which takes 1 cell, so the top
        // piece is left with cell / 2.
        assertEquals(cell, tank(bottom).getFluid().getAmount());
        assertEquals(cell / 2, tank(top).getFluid().getAmount());
        clearBlocks(bottom, bottom.above(6));
    }

    @Test
    void aCellPlacedFromAStackWithStoredFluidLeavesTheRestOfTheStackAsItWas() {
        BlockPos picked = new BlockPos(1520, 64, 10);
        BlockPos at = picked.offset(3, 0, 0);
        clearBlocks(picked, at.above());
        FakePlayer p = player();
        // One click per cell places two cells at picked and directly above it.
        for (int i = 0; i < 2; i++) useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get()), picked.above(i), Direction.UP);
        TestServer.tick(2);
        int cell = IndustrialTankBlockEntity.cellCapacity();
        // 2 cells is enough to fill the two-cell tank.
        tank(picked).getFluidHandler().fill(new FluidStack(Fluids.WATER, 2 * cell), IFluidHandler.FluidAction.EXECUTE);
        // A stack of two holding the two-cell tank's data, as a pick of the tank gives.
        CompoundTag data = tank(picked).saveWithoutMetadata(LEVEL.registryAccess());
        ItemStack stack = new ItemStack(IndustrialBlocks.TANK_ITEM.get(), 2);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));

        // The cell is placed three blocks east, away from the filled tank, so it does not join it.
        useOnFace(p, stack, at, Direction.UP);
        assertTrue(LEVEL.getBlockState(at).is(IndustrialBlocks.TANK.get()));
        // Only one item is used, and the item left behind keeps exactly the same data as before.
        assertEquals(1, stack.getCount());
        assertEquals(data, stack.get(DataComponents.BLOCK_ENTITY_DATA).copyTag());
        clearBlocks(picked, at.above());
    }

    @Test
    void aCellThatWouldJoinDifferentFluidsIsRefused() {
        BlockPos a = new BlockPos(1510, 64, 10);
        // a and b are two blocks apart, so a cell at between, a + 1, touches both.
        BlockPos b = a.offset(2, 0, 0);
        clearBlocks(a, b);
        FakePlayer p = player();
        useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get()), a, Direction.UP);
        useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get()), b, Direction.UP);
        TestServer.tick(2);
        tank(a).getFluidHandler().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        // a holds water and b holds cerisene, so a cell at between would join different fluids.
        tank(b).getFluidHandler().fill(new FluidStack(com.rallarel.loconautics.content.cerisene.CeriseneBlocks.CERISENE.get(), 1000),
                IFluidHandler.FluidAction.EXECUTE);
        BlockPos between = a.offset(1, 0, 0);
        useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get()), between, Direction.UP);
        // The cell is refused: the spot stays air, with no cell placed.
        assertTrue(LEVEL.getBlockState(between).isAir());
        // Once one side is emptied the cell joins both.
        tank(b).getFluidHandler().drain(1000, IFluidHandler.FluidAction.EXECUTE);
        useOnFace(p, new ItemStack(IndustrialBlocks.TANK_ITEM.get()), between, Direction.UP);
        // With one side empty, the cell is placed and joins both tanks.
        assertTrue(LEVEL.getBlockState(between).is(IndustrialBlocks.TANK.get()));
        clearBlocks(a, b);
    }
}
