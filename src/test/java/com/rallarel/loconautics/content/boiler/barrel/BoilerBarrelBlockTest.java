/*
 * Tests how boiler barrel bodies respond to clicks: sneak-placing along the barrel's axis, wrench
 * toggles on end faces and seams, repainting with dye, and a pipe used on a side turning into a
 * pipe plus a connector. Every click goes through use(), which first posts the right-click event
 * and runs the normal item use only if no handler cancelled it. The click's exact hit point is
 * passed along, because the handlers decide by where on a face the click lands. Each test clears a
 * strip around its own position before and after.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.faceHit;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

class BoilerBarrelBlockTest {
    private static final ServerLevel LEVEL = TestServer.level();

    static FakePlayer player(BlockPos near) {
        // The player stands at the block's x centre, 3.5 blocks south of it, looking north. For
        // pos (1150,64,40) that is (1150.5,64,43.5).
        return fakePlayerLookingNorth("boilermaker", near.getX() + 0.5, near.getY(), near.getZ() + 3.5); // south of it
    }

    static BlockHitResult hit(Vec3 at, BlockPos pos, Direction face) {
        // Builds a hit at an arbitrary point on a face. The last argument marks the hit as not
        // inside the block.
        return new BlockHitResult(at, face, pos, false);
    }

    static void use(FakePlayer p, ItemStack stack, BlockHitResult hit) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit));
        // A handler that cancels the event takes over the click; only an uncancelled event goes on
        // to the ordinary useItemOn.
        if (!event.isCanceled()) p.gameMode.useItemOn(p, LEVEL, stack, InteractionHand.MAIN_HAND, hit);
    }

    static ItemStack body(DyeColor color) {
        // Gives the body item of the creative-tab kind in the requested colour.
        return new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, color).asItem());
    }

    @Test
    void sneakClickingWithABodyExtendsTheLineAlongItsAxis() {
        BlockPos pos = new BlockPos(1150, 64, 40);
        clearBlocks(pos.offset(-1, 0, -4), pos.offset(1, 0, 4));
        FakePlayer p = player(pos);
        use(p, body(DyeColor.RED), faceHit(pos, Direction.UP));
        Direction facing = LEVEL.getBlockState(pos).getValue(DirectionalBlock.FACING);
        // The first body placed on a top face by this north-looking player must face along the Z
        // axis.
        assertEquals(Direction.Axis.Z, facing.getAxis());
        p.setShiftKeyDown(true);
        // The click lands on the top face near the north edge, so the line grows north.
        use(p, body(DyeColor.RED), hit(Vec3.atCenterOf(pos).add(0, 0.5, -0.4), pos, Direction.UP));
        BlockPos next = pos.relative(Direction.NORTH);
        assertTrue(LEVEL.getBlockState(next).getBlock() instanceof BoilerBarrelBlock);
        assertEquals(facing, LEVEL.getBlockState(next).getValue(DirectionalBlock.FACING));
        // The sneak placement must extend the line rather than stack a body on top.
        assertTrue(LEVEL.getBlockState(pos.above()).isAir());
        clearBlocks(pos.offset(-1, 0, -4), pos.offset(1, 0, 4));
    }

    @Test
    void aWrenchTogglesTheSmokeEndOrTheSeamAndDyeRepaints() {
        BlockPos pos = new BlockPos(1155, 64, 40);
        BlockPos next = pos.relative(Direction.NORTH);
        clearBlocks(pos.offset(-1, 0, -4), pos.offset(1, 0, 4));
        FakePlayer p = player(pos);
        use(p, body(DyeColor.RED), faceHit(pos, Direction.UP));
        // The second body goes directly north, so the two lie along the Z axis and are expected to
        // join.
        use(p, body(DyeColor.RED), faceHit(next, Direction.UP));
        assertTrue(BoilerBarrelBlock.joinsToward(LEVEL.getBlockState(pos), Direction.NORTH));

        // A wrench on an end face toggles the smoke flag on that end.
        BlockState state = LEVEL.getBlockState(pos);
        boolean smoke = state.getValue(BoilerBarrelBlock.SMOKE_POS);
        // Because the barrel runs along Z, the south face is an end face, and the wrench there
        // flips SMOKE_POS.
        wrench(p, faceHit(pos, Direction.SOUTH));
        assertEquals(!smoke, LEVEL.getBlockState(pos).getValue(BoilerBarrelBlock.SMOKE_POS));
        // A side click near the north end cuts the seam to the partner there.
        wrench(p, hit(Vec3.atCenterOf(pos).add(0.5, 0, -0.4), pos, Direction.EAST));
        assertFalse(BoilerBarrelBlock.joinsToward(LEVEL.getBlockState(pos), Direction.NORTH));
        // Near the south end there is no partner: nothing changes.
        BlockState before = LEVEL.getBlockState(pos);
        // The same side click 0.4 south of centre finds no partner to the south, so the state must
        // be identical.
        wrench(p, hit(Vec3.atCenterOf(pos).add(0.5, 0, 0.4), pos, Direction.EAST));
        assertEquals(before, LEVEL.getBlockState(pos));

        // A freshly constructed DyeItem is used. The block must become the blue body of the same
        // kind while keeping its facing.
        use(p, new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties())), faceHit(pos, Direction.UP));
        assertEquals(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, DyeColor.BLUE), LEVEL.getBlockState(pos).getBlock());
        assertEquals(before.getValue(DirectionalBlock.FACING), LEVEL.getBlockState(pos).getValue(DirectionalBlock.FACING));
        clearBlocks(pos.offset(-1, 0, -4), pos.offset(1, 0, 4));
    }

    private static void wrench(FakePlayer p, BlockHitResult hit) {
        use(p, new ItemStack(AllItems.WRENCH.get()), hit);
    }

    @Test
    void aPipeUsedOnABarrelSideLandsTwoOutWithAConnectorBetween() {
        BlockPos pos = new BlockPos(1160, 64, 40);
        clearBlocks(pos.offset(-1, 0, -1), pos.offset(3, 0, 1));
        FakePlayer p = player(pos);
        use(p, body(DyeColor.RED), faceHit(pos, Direction.UP));
        // The pipe is used on the barrel's east face. It must land two blocks east with the
        // connector in the gap, and the connector must take water from its east side.
        use(p, new ItemStack(IndustrialBlocks.PIPE_ITEM.get()), faceHit(pos, Direction.EAST));
        assertEquals(IndustrialBlocks.PIPE.get(), LEVEL.getBlockState(pos.offset(2, 0, 0)).getBlock());
        assertEquals(BoilerBlocks.BARREL_PIPE_CONNECTOR.get(), LEVEL.getBlockState(pos.offset(1, 0, 0)).getBlock());
        IFluidHandler connector = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos.offset(1, 0, 0), Direction.EAST);
        assertTrue(connector.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) > 0);
        clearBlocks(pos.offset(-1, 0, -1), pos.offset(3, 0, 1));
    }
}
