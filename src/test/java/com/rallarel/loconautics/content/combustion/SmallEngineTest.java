/*
 * Exercises the small combustion engine in the live test level. It covers one registered engine
 * per dye, how engines placed in a line join into rows, and running on fuel until redstone or an
 * empty tank stops it. It also covers the fuel table, extending a row and filling from a bucket,
 * and how fuel is split when a joined engine is broken. Each test builds at its own x through row
 * and clears the same box afterwards, so tests do not share blocks.
 */
package com.rallarel.loconautics.content.combustion;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

class SmallEngineTest {
    /**
     * Fetched once when the class loads and shared by every test.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player() {
        // Returns a new fake player on each call. Tests read an engine's facing back from its
        // block state instead of assuming it.
        return fakePlayerLookingNorth("mechanic", 1200, 65, 0);
    }

    /**
     * Clears x-1..x+1, y 64..65, z 5..11 first, so leftovers from an earlier run cannot join the
     * new row. It then places length red engines by item use, starting at base and stepping one
     * block north (negative z) each time, and returns base.
     */
    private static BlockPos row(int length, int x) {
        BlockPos base = new BlockPos(x, 64, 10);
        clearBlocks(base.offset(-1, 0, -5), base.offset(1, 1, 1));
        FakePlayer p = player();
        for (int i = 0; i < length; i++)
            useOnFace(p, new ItemStack(SmallEngineBlocks.ENGINE_ITEMS.get(DyeColor.RED).get()), base.offset(0, 0, -i), Direction.UP);
        return base;
    }

    @Test
    void anEngineForEveryDyeIsRegistered() {
        // Each id is the dye's serialized name plus "_small_combustion_engine", for example
        // red_small_combustion_engine. Each must exist as a block and as a SmallEngineBlockItem.
        for (DyeColor color : DyeColor.values()) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("loconautics", color.getSerializedName() + "_small_combustion_engine");
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id), id.toString());
            assertTrue(BuiltInRegistries.ITEM.get(id) instanceof SmallEngineBlockItem, id.toString());
        }
        // All colours share one block entity type.
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", "small_combustion_engine")));
    }

    @Test
    void enginesFacingOneWayJoinInRowsOfThree() {
        // Four engines in one line: the first three form a row of 3, and the fourth, at z-3, is
        // left alone as SINGLE, so a row holds at most three.
        BlockPos base = row(4, 1200);
        Direction facing = LEVEL.getBlockState(base).getValue(SmallEngineBlock.HORIZONTAL_FACING);
        assertEquals(3, EngineRow.lengthAround(LEVEL, base, facing));
        assertEquals(1, EngineRow.lengthAround(LEVEL, base.offset(0, 0, -3), facing));
        assertEquals(EnginePart.SINGLE, LEVEL.getBlockState(base.offset(0, 0, -3)).getValue(SmallEngineBlock.PART));

        // A dye repaints one engine but keeps it in its row.
        EnginePart middle = LEVEL.getBlockState(base.offset(0, 0, -1)).getValue(SmallEngineBlock.PART);
        // Dyeing the middle engine blue swaps its block, but the PART value carries over.
        useOnFace(player(), new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties())), base.offset(0, 0, -1), Direction.UP);
        assertEquals(SmallEngineBlocks.ENGINES.get(DyeColor.BLUE).get(), LEVEL.getBlockState(base.offset(0, 0, -1)).getBlock());
        assertEquals(middle, LEVEL.getBlockState(base.offset(0, 0, -1)).getValue(SmallEngineBlock.PART));
        clearBlocks(base.offset(-1, 0, -5), base.offset(1, 1, 1));
    }

    @Test
    void aFuelledEngineRunsUntilRedstoneHoldsItOffOrItRunsDry() {
        BlockPos pos = row(1, 1204);
        SmallEngineBlockEntity engine = (SmallEngineBlockEntity) LEVEL.getBlockEntity(pos);
        // Fills through the block's fluid capability, as a pipe would, rather than through
        // getTank.
        IFluidHandler tank = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        // Water is no fuel; Cerisene is.
        assertEquals(0, tank.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(500, tank.fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 500), IFluidHandler.FluidAction.EXECUTE));

        // Forty ticks are enough for the engine to start, reach TOP_RPM and burn part of the 500
        // mB.
        TestServer.tick(40);
        assertTrue(engine.isRunning());
        assertEquals(SmallEngineTuning.TOP_RPM, engine.getOutputRpm());
        assertTrue(engine.getTank().getFluidAmount() < 500);

        // Full redstone holds it off.
        LEVEL.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Fuel remains at this point, so the status must be SWITCHED_OFF rather than NO_FUEL.
        TestServer.tick(5);
        assertFalse(engine.isRunning());
        assertEquals(SmallEngineBlockEntity.Status.SWITCHED_OFF, engine.getStatus());
        // The redstone is removed before draining, so the empty tank is the only reason left for
        // the engine to stop.
        LEVEL.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());

        // Drained dry, it stops.
        engine.getTank().drain(1000, IFluidHandler.FluidAction.EXECUTE);
        TestServer.tick(5);
        assertFalse(engine.isRunning());
        assertEquals(SmallEngineBlockEntity.Status.NO_FUEL, engine.getStatus());
        clearBlocks(pos.offset(-1, 0, -5), pos.offset(1, 1, 1));
    }

    @Test
    void theFuelTableKnowsCeriseneAndItsFlowingForm() {
        // These values match an entry with rpm 256 and ticks_per_mb 2, which gives 1 / 2 = 0.5 mB
        // per tick. The flowing fluid shares that entry.
        assertEquals(256f, CombustionFuel.of(CeriseneBlocks.CERISENE.get()).topRpm());
        assertEquals(0.5f, CombustionFuel.of(CeriseneBlocks.CERISENE_FLOWING.get()).burnPerTick());
        assertNull(CombustionFuel.of(Fluids.WATER));
        // An empty stack gives null rather than an exception.
        assertNull(CombustionFuel.of(FluidStack.EMPTY));
    }

    @Test
    void anEngineItemUsedOnARowExtendsItsEndAndABucketFillsTheTank() {
        BlockPos pos = row(1, 1208);
        Direction facing = LEVEL.getBlockState(pos).getValue(SmallEngineBlock.HORIZONTAL_FACING);
        FakePlayer p = player();
        // An engine item used on the east face of a single engine joins the row instead of going
        // where it was clicked. The row grows to 2 and the east spot stays air.
        useOnFace(p, new ItemStack(SmallEngineBlocks.ENGINE_ITEMS.get(DyeColor.RED).get()), pos, Direction.EAST);
        assertEquals(2, EngineRow.lengthAround(LEVEL, pos, facing));
        assertTrue(LEVEL.getBlockState(pos.relative(Direction.EAST)).isAir());

        ItemStack bucket = new ItemStack(CeriseneBlocks.CERISENE_BUCKET.get());
        // A cerisene bucket used on the engine's top puts its 1000 mB into the tank.
        useOnFace(p, bucket, pos, Direction.UP);
        assertEquals(1000, ((SmallEngineBlockEntity) LEVEL.getBlockEntity(pos)).getTank().getFluidAmount());
        clearBlocks(pos.offset(-1, 0, -5), pos.offset(1, 1, 5));
    }

    @Test
    void aBrokenEngineSharesItsFuelEvenlyWithTheEnginesItWasJoinedTo() {
        // Three engines: end at base, middle one block north, other two blocks north.
        BlockPos end = row(3, 1212);
        BlockPos middle = end.offset(0, 0, -1), other = end.offset(0, 0, -2);
        // Full redstone at every engine holds the row off, so nothing burns meanwhile.
        for (BlockPos pos : new BlockPos[]{end, middle, other})
            LEVEL.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // That is 901 in the middle plus 300 at the end, 1201 in all. The odd total checks how the
        // leftover 1 is handled.
        tank(middle).fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 901), IFluidHandler.FluidAction.EXECUTE);
        tank(end).fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 300), IFluidHandler.FluidAction.EXECUTE);
        // Breaking the middle engine hands its fuel to the two former neighbours. The check is on
        // the total: 1201 over two tanks, differing by exactly 1, that is 601 and 600.
        LEVEL.destroyBlock(middle, false, null, 512);
        int a = tank(end).getFluidAmount(), b = tank(other).getFluidAmount();
        assertEquals(1201, a + b);
        assertEquals(1, Math.abs(a - b));
        clearBlocks(end.offset(-1, 0, -5), end.offset(1, 1, 1));
    }

    /**
     * Reads the tank straight from the block entity, unlike the capability lookup used in the fuel
     * test.
     */
    private static net.neoforged.neoforge.fluids.capability.templates.FluidTank tank(BlockPos pos) {
        return ((SmallEngineBlockEntity) LEVEL.getBlockEntity(pos)).getTank();
    }
}
