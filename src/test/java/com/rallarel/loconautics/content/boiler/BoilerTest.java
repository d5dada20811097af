/*
 * Exercises the boiler multiblock end to end: part registration, filling with water, fuelling and
 * lighting, pressure driving a steam takeoff, a smokestack and a safety valve, and the firebox
 * being destroyed. Each test builds at its own x near z 20 and places a firebox with a body one
 * block north of it through a fake player. It then ticks the server so the firebox, which acts as
 * controller, can find its structure. After that it drives the boiler through item uses and
 * fluid-capability calls. The area and its dropped items are cleared both before and after, so
 * leftovers from a failed run do not reach the next test.
 */
package com.rallarel.loconautics.content.boiler;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

class BoilerTest {
    /**
     * All tests share this one level, so each keeps its blocks apart by x coordinate.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player() {
        // One fixed fake player looking north does every placement and item use in this class.
        return fakePlayerLookingNorth("driver", 1100, 65, 0);
    }

    /** A firebox at fire and a boiler body on the given block beside it. */
    private static void placeFireboxAndBody(FakePlayer p, BlockPos fire, BlockPos body) {
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR)), body, Direction.UP);
    }

    /** Clears the blocks around a boiler at fire, up to the given height above it, and the items they dropped. */
    private static void clearBoiler(BlockPos fire, int height) {
        // The box spans two blocks either side in x, three north to two south in z, and from one
        // below up to height above. For example, fire (1100,64,20) with height 2 clears
        // (1098,63,17) to (1102,66,22).
        clearBlocks(fire.offset(-2, -1, -3), fire.offset(2, height, 2));
        // Items dropped within four blocks are discarded so they do not linger in the shared
        // level.
        LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(fire).inflate(4), e -> true).forEach(e -> e.discard());
    }

    private static boolean registered(String path) {
        // Only the block registry is checked here; the item and block-entity registries are
        // checked separately in the test below.
        return BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", path));
    }

    @Test
    void everyBoilerPartIsRegistered() {
        // Every body kind must have both a firebox and a body block; white fireboxes and pink and
        // zinc bodies are sampled for each kind.
        for (String kind : BoilerBlocks.BODY_KINDS) {
            assertTrue(registered("white_" + kind + "_firebox"), kind);
            assertTrue(registered("pink_" + kind + "_boiler_body"), kind);
            assertTrue(registered("zinc_" + kind + "_boiler_body"), kind);
        }
        for (String id : new String[]{"steam_takeoff", "boiler_bogey", "smart_safety_valve", "firebox_stocker",
                "locomotive_gauge", "barrel_pipe_connector"})
            assertTrue(registered(id), id);
        // The barrel pipe connector is expected as a block and block entity but not as an item,
        // while the gauge lever must exist as an item.
        assertFalse(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", "barrel_pipe_connector")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", "gauge_lever")));
        for (String be : new String[]{"firebox", "boiler_barrel", "barrel_pipe_connector", "steam_takeoff", "boiler_bogey",
                "smart_safety_valve", "firebox_stocker", "locomotive_gauge"})
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", be)), be);
    }

    @Test
    void aWateredFuelledLitBoilerRaisesPressureAndBurnsFuel() {
        BlockPos fire = new BlockPos(1100, 64, 20);
        BlockPos body = fire.relative(Direction.NORTH);
        clearBoiler(fire, 2);
        FakePlayer p = player();
        placeFireboxAndBody(p, fire, body);
        LEVEL.setBlockAndUpdate(body.above(), BoilerBlocks.STEAM_TAKEOFF.get().defaultBlockState());
        // The test waits 21 ticks before requiring a structure. If none is found, the failure
        // message is the controller's next-step key, naming what it still lacks.
        TestServer.tick(21);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(fire);
        assertNotNull(controller.getStructure(), controller.nextStepKey());
        // The body placed north of the firebox must be the first recorded boiler position.
        assertEquals(body, controller.getStructure().boilerPositions().get(0));

        // Water goes in through the body; nothing comes back out.
        IFluidHandler inlet = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, body, Direction.EAST);
        // Far more water is offered than the tank holds. The fill only has to accept some, but
        // afterwards the controller's tank must read exactly its capacity.
        assertTrue(inlet.fill(new FluidStack(Fluids.WATER, 100_000), IFluidHandler.FluidAction.EXECUTE) > 0);
        assertTrue(inlet.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        assertEquals(controller.getWaterTank().getCapacity(), controller.getWaterTank().getFluidAmount());

        // Lighting an empty firebox does nothing; coal then flint and steel light it.
        assertFalse(useOnFace(p, new ItemStack(Items.FLINT_AND_STEEL), fire, Direction.SOUTH).consumesAction());
        ItemStack coal = new ItemStack(Items.COAL, 8);
        useOnFace(p, coal, fire, Direction.SOUTH);
        // All eight coal must be taken from the stack in one use.
        assertEquals(0, coal.getCount());
        assertTrue(useOnFace(p, new ItemStack(Items.FLINT_AND_STEEL), fire, Direction.SOUTH).consumesAction());
        assertTrue(controller.isIgnited());

        // After 600 ticks alight, the firebox must show LIT, have positive pressure and hold fewer
        // than 8 fuel (so coal was burned). It must also have left the COLD state and be spinning
        // the takeoff above the body.
        TestServer.tick(600);
        assertTrue(LEVEL.getBlockState(fire).getValue(BlockStateProperties.LIT));
        assertTrue(controller.steamPressure() > 0f);
        assertTrue(controller.fuelHeld() < 8);
        assertTrue(controller.getBoilerState() != BoilerState.COLD, controller.getBoilerState().toString());
        assertTrue(((com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity)
                LEVEL.getBlockEntity(body.above())).getRpm() > 0f);

        // A shovel puts the fire out, then takes out one coal per use.
        int held = controller.fuelHeld();
        useOnFace(p, new ItemStack(Items.IRON_SHOVEL), fire, Direction.SOUTH);
        assertFalse(controller.isIgnited());
        assertEquals(held, controller.fuelHeld());
        useOnFace(p, new ItemStack(Items.IRON_SHOVEL), fire, Direction.SOUTH);
        assertEquals(held - 1, controller.fuelHeld());

        // With the boiler gone the takeoff is cut once 60 ticks pass unsupplied.
        LEVEL.destroyBlock(fire, false, null, 512);
        // One tick past SUPPLY_TIMEOUT is the earliest point at which the takeoff's rpm is
        // required to be zero.
        TestServer.tick(com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity.SUPPLY_TIMEOUT + 1);
        assertEquals(0f, ((com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity)
                LEVEL.getBlockEntity(body.above())).getRpm());

        clearBoiler(fire, 2);
    }

    @Test
    void aBurningBoilerDrivesItsSmokestackAndValveUntilItIsGone() {
        BlockPos fire = new BlockPos(1110, 64, 20);
        BlockPos body = fire.relative(Direction.NORTH);
        BlockPos valvePos = body.relative(Direction.EAST);
        clearBoiler(fire, 3);
        FakePlayer p = player();
        placeFireboxAndBody(p, fire, body);
        // The smokestack goes on top of the body, and the valve goes one block east of the body.
        useOnFace(p, new ItemStack(com.rallarel.loconautics.registry.LoconauticsRegistries.SMOKESTACK_ITEM.get()), body.above(), Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.SMART_SAFETY_VALVE_ITEM.get()), valvePos, Direction.EAST);
        TestServer.tick(21);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(fire);
        // After 21 ticks the structure must record the stack above the body and have bound the
        // valve.
        assertEquals(body.above(), controller.getStructure().stackPos());
        assertTrue(controller.hasBoundValve());
        // Water goes in through the body's top face here, unlike the east face used in the
        // previous test.
        LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, body, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 100_000), IFluidHandler.FluidAction.EXECUTE);
        useOnFace(p, new ItemStack(Items.COAL, 4), fire, Direction.SOUTH);
        useOnFace(p, new ItemStack(Items.FLINT_AND_STEEL), fire, Direction.SOUTH);
        TestServer.tick(600);
        var stack = (com.rallarel.loconautics.content.smokestack.SmokestackBlockEntity) LEVEL.getBlockEntity(body.above());
        var valve = (com.rallarel.loconautics.content.boiler.safetyvalve.SmartSafetyValveBlockEntity) LEVEL.getBlockEntity(valvePos);
        assertTrue(controller.steamPressure() > 0f);
        assertEquals(0f, valve.opening()); // far below its threshold
        assertTrue(stack.isBoilerDriven());

        // Redstone beside the valve forces it open; the boiler still outranks it at the stack.
        // Someone standing in the plume east of the valve is scalded.
        LEVEL.setBlockAndUpdate(valvePos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        FakePlayer bystander = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "bystander"));
        // The bystander stands at the centre of the block east of the valve, where the plume is
        // expected.
        bystander.moveTo(valvePos.getX() + 1.5, valvePos.getY(), valvePos.getZ() + 0.5, 0f, 0f);
        LEVEL.addFreshEntity(bystander);
        // One DISPLAY_TICKS period passes before the valve opening, the damage, the burning and
        // the stack power are checked.
        TestServer.tick(FireboxBlockEntity.DISPLAY_TICKS);
        assertEquals(1f, valve.opening());
        assertTrue(bystander.getHealth() < bystander.getMaxHealth());
        assertTrue(bystander.isOnFire());
        // While the boiler drives the stack its power stays between 1 and 14, even with a redstone
        // block touching it.
        assertTrue(stack.getPower() >= 1 && stack.getPower() < 15, "power " + stack.getPower());
        // The bystander is removed so it does not stay in the shared level.
        bystander.discard();

        // Without the boiler the valve shuts after 40 ticks and the stack falls back to redstone after 60.
        LEVEL.destroyBlock(fire, false, null, 512);
        // 61 ticks is long enough to pass both the 40-tick valve timeout and the 60-tick stack
        // timeout.
        TestServer.tick(61);
        assertEquals(0f, valve.opening());
        assertFalse(stack.isBoilerDriven());
        assertEquals(15, stack.getPower()); // the redstone block beside the valve also touches the stack

        clearBoiler(fire, 3);
    }

    @Test
    void waterLeftInABrokenBoilerIsParkedInItsBodyAndTakenBackByTheNextFirebox() {
        BlockPos fire = new BlockPos(1120, 64, 20);
        BlockPos body = fire.relative(Direction.NORTH);
        clearBoiler(fire, 2);
        FakePlayer p = player();
        placeFireboxAndBody(p, fire, body);
        TestServer.tick(21);
        // 300 of water goes in through the body's top face and must all be accepted.
        int filled = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, body, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 300), IFluidHandler.FluidAction.EXECUTE);
        assertEquals(300, filled);

        // Destroying the firebox leaves the body standing. A new firebox at the same spot must,
        // after 21 ticks, hold exactly the 300 that was filled before.
        LEVEL.destroyBlock(fire, false, null, 512);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        TestServer.tick(21);
        assertEquals(300, ((FireboxBlockEntity) LEVEL.getBlockEntity(fire)).getWaterTank().getFluidAmount());
        clearBoiler(fire, 2);
    }
}
