/*
 * Places vanilla blocks and items through a fake player's item use, next to the mod's blocks, and
 * checks how the mod responds. Cerisene beside a lit furnace must heat, while cerisene beside an
 * unlit furnace must stay cold. A fire charge used on a firebox that has fuel must ignite it and
 * be used up one at a time. Each test clears its area afterwards, and the firebox test also
 * removes dropped items.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.cerisene.CeriseneBlock;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** Vanilla blocks and items the mod's data names, placed and used by a player. */
class VanillaContentTest {
    /**
     * One shared level for both tests.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void ceriseneBesideALitFurnaceHeatsAndBesideAnUnlitOneDoesNot() {
        FakePlayer p = fakePlayer("smith");
        // The two pairs are ten blocks apart, so the lit furnace is far from the unlit pair's
        // cerisene.
        BlockPos lit = new BlockPos(1320, 64, 10), unlit = lit.offset(10, 0, 0);
        for (BlockPos pos : new BlockPos[] {lit, unlit}) {
            useOn(p, new ItemStack(CeriseneBlocks.CERISENE_BLOCK_ITEM.get()), pos);
            // Each furnace goes two blocks east of its cerisene block.
            useOn(p, new ItemStack(Items.FURNACE), pos.offset(2, 0, 0));
        }
        // Confirms that item use really placed a furnace before anything depends on it.
        assertTrue(LEVEL.getBlockState(unlit.offset(2, 0, 0)).is(Blocks.FURNACE), "the player placed the furnace");
        // The furnace's burning is not rebuilt here: the lit one is set lit, as burning fuel sets it.
        BlockPos furnace = lit.offset(2, 0, 0);
        LEVEL.setBlockAndUpdate(furnace, LEVEL.getBlockState(furnace).setValue(AbstractFurnaceBlock.LIT, true));
        // Two full heat intervals plus one tick, so the lit side reaches exactly HEAT 2 while the
        // unlit side stays at 0.
        TestServer.tick(2 * CeriseneTuning.HEAT_INTERVAL_TICKS + 1);
        assertEquals(2, LEVEL.getBlockState(lit).getValue(CeriseneBlock.HEAT));
        assertEquals(0, LEVEL.getBlockState(unlit).getValue(CeriseneBlock.HEAT));
        // The box runs from just west of the lit cerisene to just east of the unlit furnace, one
        // block either side in z, so it takes in both pairs.
        clearBlocks(lit.offset(-1, 0, -1), unlit.offset(3, 0, 1));
    }

    @Test
    void aFireChargeLightsAFuelledFirebox() {
        // The facing of the placing player sets how the firebox and the body are oriented when
        // placed.
        FakePlayer p = fakePlayerLookingNorth("stoker", 1140, 65, 0);
        // The body goes on the block north of the firebox.
        BlockPos fire = new BlockPos(1140, 64, 20), body = fire.relative(Direction.NORTH);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR)), body, Direction.UP);
        // Twenty-one ticks let the placed firebox and body settle before the controller is read.
        TestServer.tick(21);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(fire);
        // Four charcoal go in through the south face, so the firebox is fuelled before it is lit.
        useOnFace(p, new ItemStack(Items.CHARCOAL, 4), fire, Direction.SOUTH);
        ItemStack charges = new ItemStack(Items.FIRE_CHARGE, 2);
        // consumesAction means the use was taken by the firebox and did not fall through.
        assertTrue(useOnFace(p, charges, fire, Direction.SOUTH).consumesAction());
        assertTrue(controller.isIgnited());
        // Two charges were held and one remains, so a single ignition uses one charge.
        assertEquals(1, charges.getCount(), "one charge is spent");
        clearBlocks(fire.offset(-2, -1, -3), fire.offset(2, 2, 2));
        // Removes any items dropped within four blocks when the blocks were cleared, so they do
        // not linger in the shared level.
        LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(fire).inflate(4), e -> true).forEach(ItemEntity::discard);
    }
}
