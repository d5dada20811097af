/*
 * Tests fireboxes as grouped blocks. A row joins under one controller of at most three members,
 * and breaking the controller hands the group and its fuel to the neighbour. A wrench turns a
 * door, promotes an extension or cuts a seam depending on where it lands. Empty hands work doors
 * only on the controller, a sneaking shovel empties the controller, and goggles read the same from
 * any member. row() lays fireboxes eastward at a z chosen by each test so rows do not touch.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.faceHit;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class FireboxBlockTest {
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player() {
        return fakePlayerLookingNorth("stoker", 1000, 65, 0);
    }

    /** Clears a row of fireboxes from base and the blocks around it. */
    private static void clearRow(BlockPos base) {
        // The cleared box runs from one block west, north and south of base to six blocks east.
        // That covers any row built here plus its surroundings.
        clearBlocks(base.offset(-1, 0, -1), base.offset(6, 0, 1));
    }

    /**
     * Clears the area, then places length fireboxes eastward from (1010,64,z), each by using the
     * item on the top face of its own spot. For example, length 4 at z 10 gives x 1010 to 1013.
     */
    private static BlockPos row(int length, int z) {
        BlockPos base = new BlockPos(1010, 64, z);
        clearRow(base);
        FakePlayer p = player();
        for (int i = 0; i < length; i++)
            useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), base.offset(i, 0, 0), Direction.UP);
        return base;
    }

    @Test
    void fireboxesInARowShareOneControllerUpToThree() {
        BlockPos base = row(4, 10);
        // With four in a row, the first three share base as controller. The fourth must be its own
        // controller, so a group holds at most three.
        assertEquals(base, FireboxGroups.controllerOf(LEVEL, base.offset(2, 0, 0)));
        assertEquals(base.offset(3, 0, 0), FireboxGroups.controllerOf(LEVEL, base.offset(3, 0, 0)));
        assertEquals(3, FireboxGroups.members(LEVEL, base).size());

        // Breaking the controller hands the group, with its fuel, to the neighbour.
        ((FireboxBlockEntity) LEVEL.getBlockEntity(base)).insertFuel(player(), new ItemStack(Items.COAL, 5));
        LEVEL.destroyBlock(base, false, null, 512);
        BlockPos next = base.offset(1, 0, 0);
        // The neighbour must drop its EXTENSION flag, take over the remaining member and now hold
        // all five coal.
        assertFalse(LEVEL.getBlockState(next).getValue(FireboxBlock.EXTENSION));
        assertEquals(next, FireboxGroups.controllerOf(LEVEL, base.offset(2, 0, 0)));
        assertEquals(5, ((FireboxBlockEntity) LEVEL.getBlockEntity(next)).fuelHeld());

        // Breaking the middle one splits the run in two.
        LEVEL.destroyBlock(base.offset(2, 0, 0), false, null, 512);
        assertEquals(next, FireboxGroups.controllerOf(LEVEL, next));
        assertEquals(1, FireboxGroups.members(LEVEL, next).size());
        clearRow(base);
    }

    @Test
    void onlyTheControllerDoorsToggleWithAnEmptyHand() {
        BlockPos base = row(2, 14);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(base);
        FakePlayer p = player();
        // An empty hand on the controller's south face consumes the action and opens the doors. On
        // the extension it is refused and the doors stay open.
        assertTrue(useOnFace(p, ItemStack.EMPTY, base, Direction.SOUTH).consumesAction());
        assertTrue(controller.areDoorsManuallyOpen());
        assertFalse(useOnFace(p, ItemStack.EMPTY, base.offset(1, 0, 0), Direction.SOUTH).consumesAction());
        assertTrue(controller.areDoorsManuallyOpen());
        // Fuel in the off hand is left for the off-hand pass: the doors stay as they are.
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COAL));
        // The doors must still be open after this click, because coal in the off hand leaves the
        // click to the off-hand pass.
        useOnFace(p, ItemStack.EMPTY, base, Direction.SOUTH);
        assertTrue(controller.areDoorsManuallyOpen());
        clearRow(base);
    }

    @Test
    void aWrenchTurnsTheDoorOrPromotesAnExtension() {
        BlockPos base = row(2, 18);
        FakePlayer p = player();
        // The centre of the north face is away from the seam ends: the door turns there.
        useOnFace(p, new ItemStack(AllItems.WRENCH.get()), base, Direction.NORTH);
        assertEquals(Direction.NORTH, LEVEL.getBlockState(base).getValue(BlockStateProperties.HORIZONTAL_FACING));

        BlockPos ext = base.offset(1, 0, 0);
        // A wrench on the extension swaps roles: ext becomes the controller and base becomes its
        // extension.
        useOnFace(p, new ItemStack(AllItems.WRENCH.get()), ext, Direction.SOUTH);
        assertFalse(LEVEL.getBlockState(ext).getValue(FireboxBlock.EXTENSION));
        assertTrue(LEVEL.getBlockState(base).getValue(FireboxBlock.EXTENSION));
        assertEquals(ext, FireboxGroups.controllerOf(LEVEL, base));
        clearRow(base);
    }

    @Test
    void aSneakingShovelTakesAllTheFuelOutOfTheController() {
        BlockPos base = row(2, 22);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(base);
        FakePlayer p = player();
        controller.insertFuel(p, new ItemStack(Items.COAL, 20));
        p.setShiftKeyDown(true);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SHOVEL));
        // An extension is left alone.
        var onExtension = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND,
                base.offset(1, 0, 0), faceHit(base.offset(1, 0, 0), Direction.SOUTH)));
        assertFalse(onExtension.isCanceled());
        var onController = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND,
                base, faceHit(base, Direction.SOUTH)));
        // Cancelling on the controller must have emptied it, with all twenty coal dropped as items
        // within two blocks.
        assertTrue(onController.isCanceled());
        assertEquals(0, controller.fuelHeld());
        AABB around = new AABB(base).inflate(2);
        assertEquals(20, LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> true).stream()
                .mapToInt(e -> e.getItem().getCount()).sum());
        LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> true).forEach(ItemEntity::discard);
        clearRow(base);
    }

    @Test
    void gogglesOnAnyMemberShowTheControllersNextStep() {
        BlockPos base = row(2, 26);
        // Each member is given 21 ticks to settle. Then both members' tooltips must match, and
        // they must ask for a boiler body next.
        TestServer.tick(21);
        assertEquals(goggles(base), goggles(base.offset(1, 0, 0)));
        assertTrue(goggles(base).contains("Next step:\n Add a boiler body"), goggles(base));
        clearRow(base);
    }

    private static String goggles(BlockPos pos) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        ((FireboxBlockEntity) LEVEL.getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        // Each line is stripped and the lines are joined with a newline and a space, which is the
        // shape the expected text is written in.
        return lines.stream().map(line -> line.getString().strip()).collect(java.util.stream.Collectors.joining("\n "));
    }

    @Test
    void aWrenchNearAnEndAlongTheDoorAxisCutsTheSeamToThePartnerThere() {
        BlockPos front = new BlockPos(1030, 64, 40);
        // The two fireboxes are paired along Z with back north of front, and the front one becomes
        // the controller.
        BlockPos back = front.relative(Direction.NORTH);
        clearBlocks(front.offset(-1, 0, -3), front.offset(1, 0, 1));
        FakePlayer p = player();
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), front, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), back, Direction.UP);
        assertEquals(front, FireboxGroups.controllerOf(LEVEL, back));

        BlockState state = LEVEL.getBlockState(front);
        ItemStack wrench = new ItemStack(AllItems.WRENCH.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // useItemOn is called directly, without the event. The hit is on the east face 0.4 north
        // of centre, which is near the north end where the partner sits.
        p.gameMode.useItemOn(p, LEVEL, wrench, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(front).add(0.5, 0, -0.4), Direction.EAST, front, false));
        // Both blocks must record the cut on their facing sides, and seamJoined must now report
        // them apart.
        assertTrue(LEVEL.getBlockState(front).getValue(FireboxBlock.SEVERED_NORTH));
        assertTrue(LEVEL.getBlockState(back).getValue(FireboxBlock.SEVERED_SOUTH));
        assertFalse(((FireboxBlock) state.getBlock()).seamJoined(LEVEL, front, back));
        // The door stayed where it was.
        assertEquals(state.getValue(BlockStateProperties.HORIZONTAL_FACING),
                LEVEL.getBlockState(front).getValue(BlockStateProperties.HORIZONTAL_FACING));
        clearBlocks(front.offset(-1, 0, -3), front.offset(1, 0, 1));
    }
}
