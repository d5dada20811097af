/*
 * Checks that using a blue dye on a red analog controller swaps in the blue controller block,
 * carries the block entity's first frequency item across, and takes one dye. A second use with the
 * same colour must take nothing. Each use goes through the fake player's game-mode use path, so
 * the block's own use handling runs as it would in play. The test shares one level and one
 * position with the cleanup, which resets that position after every test.
 */
package com.rallarel.loconautics.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A palette dye used on a dyed block repaints it and keeps its block entity's data. */
class DyedBlockTest {
    private final ServerLevel level = TestServer.level();
    /**
     * This position differs from those used by the other tests here, so blocks placed for this
     * test do not overlap theirs.
     */
    private final BlockPos pos = new BlockPos(6200, 64, 700);

    @AfterEach
    void clear() {
        // Flag 3 notifies neighbours and sends the change to clients. Replacing the block with air
        // also drops its block entity, so the next run starts from an empty spot.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void dyeRepaintsCarriesTheDataAndIsSpentOnlyOnAChange() {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "painter"));
        // A redstone item in the first frequency slot, with the second slot empty, gives the
        // repaint a piece of block entity data that must survive the swap.
        level.setBlock(pos, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState(), 3);
        ((AnalogControllerBlockEntity) level.getBlockEntity(pos)).setFrequency(new ItemStack(Items.REDSTONE), ItemStack.EMPTY);
        // Two dyes: one repaint leaves a count of 1, which the second use must then leave
        // unchanged.
        ItemStack blue = new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties()), 2);

        use(player, blue);
        // assertSame compares identity: the block here must be exactly the blue entry of the
        // per-colour controller map.
        assertSame(AnalogControllerBlocks.CONTROLLERS.get(DyeColor.BLUE).get(), level.getBlockState(pos).getBlock());
        // The block entity is read again from the level instead of reusing a reference, so the
        // check sees whatever object now sits at the repainted block.
        AnalogControllerBlockEntity fresh = (AnalogControllerBlockEntity) level.getBlockEntity(pos);
        assertTrue(fresh.getFrequencyFirst().is(Items.REDSTONE), "the block entity's data came across");
        assertEquals(1, blue.getCount(), "one dye spent");

        // The same stack used again, now blue on blue, so the count stays at 1 only if a use that
        // changes nothing consumes nothing.
        use(player, blue);
        assertEquals(1, blue.getCount(), "the same colour is no repaint and spends nothing");
    }

    /**
     * Puts the stack itself in the main hand and uses it on the top face, aimed at the block
     * centre. Because the same object is passed, count changes made by the use show on the
     * caller's reference.
     */
    private void use(FakePlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
