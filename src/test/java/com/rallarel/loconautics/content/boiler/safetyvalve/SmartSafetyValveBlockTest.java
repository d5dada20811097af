/*
 * Places a boiler body and right-clicks a smart safety valve onto its upper east edge, so the
 * valve is placed leaning east. A wrench is then used on the spot where the leaning cap is drawn,
 * and the valve's BRASS state must switch on. That spot is found by taking the cap's point in
 * upright block space and mapping it through SlantFrame.toMount, so the test depends on the slant
 * frame's geometry matching the valve's hit test.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.slant.SlantFrame;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.simibubi.create.AllItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SmartSafetyValveBlockTest {
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void aWrenchOnTheCapOfAValveLeaningOffABodysEdgeTurnsItBrass() {
        BlockPos body = new BlockPos(1190, 64, 80);
        // Everything from two blocks west to two east, one block north to one south, and up to
        // three blocks above the body is set to air before the test.
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-2, 0, -1), body.offset(2, 3, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        FakePlayer p = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "fitter"));
        // A yaw of 180 faces north, and the player stands three blocks south of the body.
        p.moveTo(body.getX() + 0.5, body.getY(), body.getZ() + 3.5, 180f, 0f); // looking north: the body runs along Z
        ItemStack bodyItem = new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR).asItem());
        p.setItemInHand(InteractionHand.MAIN_HAND, bodyItem);
        // The clicked position is still air, which is replaceable, so the body is placed into body
        // itself rather than above it.
        p.gameMode.useItemOn(p, LEVEL, bodyItem, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(body), Direction.UP, body, false));

        // The valve leans east off the body's east upper edge.
        ItemStack valveItem = new ItemStack(BoilerBlocks.SMART_SAFETY_VALVE_ITEM.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, valveItem);
        // The right-click event is posted directly instead of going through useItemOn; the
        // assertions that follow show the edge placement is handled there.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, body,
                new BlockHitResult(Vec3.atLowerCornerOf(body).add(0.98, 0.98, 0.5), Direction.UP, body, false)));
        // The leaning valve occupies the cell one block east of the body and one block up.
        BlockPos valve = body.relative(Direction.EAST).above();
        BlockState leaning = LEVEL.getBlockState(valve);
        assertEquals(SlantSide.of(Direction.EAST), leaning.getValue(SlantSide.SLANT));

        // The middle of the raised cap (2 px high, lifted half a block), where it is drawn leaning.
        Vec3 cap = SlantFrame.of(SlantSide.of(Direction.EAST)).toMount(new Vec3(0.5, 13 / 16.0 + SmartSafetyValveBlock.BARREL_BULGE, 0.5));
        ItemStack wrench = new ItemStack(AllItems.WRENCH.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        p.gameMode.useItemOn(p, LEVEL, wrench, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atLowerCornerOf(valve).add(cap), Direction.UP, valve, false));
        assertTrue(LEVEL.getBlockState(valve).getValue(SmartSafetyValveBlock.BRASS));
        // The area is cleared again so later tests sharing the level start from air.
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-2, 0, -1), body.offset(2, 3, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
