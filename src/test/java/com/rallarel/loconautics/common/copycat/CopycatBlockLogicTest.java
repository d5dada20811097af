/*
 * Walks a knuckle coupler through its copycat material cycle. A coal block used on it becomes its
 * material and one block is taken from the stack. A second material is refused while coal is set.
 * A sneaking wrench use then hands the coal back while the coupler itself stays. materialAt reads
 * the shown material and storeAt the kept consumed item. Clicks go through the fake player's
 * game-mode use path, while the wrench step calls onSneakWrenched directly with a context on the
 * same top-face hit. Cleanup clears the space above the knuckle, then the knuckle, then the stone
 * support.
 */
package com.rallarel.loconautics.common.copycat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.knuckle.KnuckleBlock;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A copycat coupler takes a full block as its material, keeps it until reclaimed, and gives it back. */
class CopycatBlockLogicTest {
    private final ServerLevel level = TestServer.level();
    private final BlockPos support = new BlockPos(6400, 64, 700);
    private final BlockPos knuckle = support.relative(Direction.SOUTH);

    @AfterEach
    void clear() {
        // The space above the knuckle is cleared as well, removing anything a use on its top face
        // may have placed there.
        level.setBlock(knuckle.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(knuckle, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(support, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void materialIsAppliedConsumedRefusedWhileSetAndReclaimed() {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fitter"));
        level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
        // The knuckle stands one block south of the stone support and is turned to face south.
        level.setBlock(knuckle, LoconauticsRegistries.KNUCKLE.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH), 3);

        // Two coal blocks, so applying one leaves a count of 1.
        ItemStack coal = new ItemStack(Items.COAL_BLOCK, 2);
        use(player, coal);
        assertTrue(CopycatBlockLogic.materialAt(level, knuckle).is(Blocks.COAL_BLOCK));
        assertEquals(1, coal.getCount(), "one block spent");

        // The iron block item is built here with plain properties. The checks only ask that coal
        // stays both as the shown material and as the stored item.
        ItemStack iron = new ItemStack(new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()), 1);
        use(player, iron);
        assertTrue(CopycatBlockLogic.materialAt(level, knuckle).is(Blocks.COAL_BLOCK), "another material waits for a reclaim");
        // consumed() is the item the store keeps for giving back, which the later reclaim is
        // expected to return.
        assertTrue(CopycatBlockLogic.storeAt(level, knuckle).consumed().is(Items.COAL_BLOCK), "the stored block is kept");

        // The wrench replaces the iron stack in hand, and the held shift key marks the use as
        // sneaking for the context built next.
        player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        player.setShiftKeyDown(true);
        ((KnuckleBlock) level.getBlockState(knuckle).getBlock()).onSneakWrenched(level.getBlockState(knuckle),
                new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(knuckle), Direction.UP, knuckle, false)));
        assertTrue(level.getBlockState(knuckle).is(LoconauticsRegistries.KNUCKLE.get()), "reclaiming keeps the coupler");
        assertTrue(!CopycatBlockLogic.materialAt(level, knuckle).is(Blocks.COAL_BLOCK));
        // The leftover coal stack left the hand when iron and then the wrench were set in its
        // place, so any coal in the inventory now came from the reclaim. Summing over every slot
        // makes the check hold whichever slot the coal landed in.
        assertEquals(1, player.getInventory().items.stream().filter(i -> i.is(Items.COAL_BLOCK)).mapToInt(ItemStack::getCount).sum(),
                "the spent block came back");
    }

    /**
     * Same use helper as the dye test: the given stack goes in the main hand and is used on the
     * knuckle's top face at its centre, so count changes show on the caller's stack.
     */
    private void use(FakePlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(knuckle), Direction.UP, knuckle, false));
    }
}
