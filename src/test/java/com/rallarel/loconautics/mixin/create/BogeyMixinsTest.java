/*
 * Tests the mixins into Create's bogey block. A shaft used on a bogey sets the SHAFTED state, and
 * rotation from an engine passes through a shafted bogey to a transmission beyond it. A bogey
 * placed from the item takes the ground-drop shape on a floor and the raised shape on a wall. All
 * tests build inside one small region, which is cleared after each test.
 */
package com.rallarel.loconautics.mixin.create;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.rallarel.loconautics.content.bearingaxle.BogeyShaft;
import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mixins into Create's bogey block and rotation: the SHAFTED state, rotation through it, and the shape that follows the ground drop. */
class BogeyMixinsTest {
    /**
     * Every position the tests use lies inside this box, so clearing it after each test removes
     * all they built.
     */
    private static final BlockPos FROM = new BlockPos(7000, 64, 0), TO = new BlockPos(7004, 66, 2);
    private final ServerLevel level = TestServer.level();

    @AfterEach
    void clear() {
        clearBlocks(FROM, TO);
    }

    @Test
    void aShaftUsedOnABogeySeatsAShaftInIt() {
        BlockPos bogey = new BlockPos(7001, 64, 1);
        level.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState());
        assertFalse(BogeyShaft.isShafted(level.getBlockState(bogey)), "a new bogey has no shaft");

        // The shaft item is used on the bogey's top face by a fake player, as a player would fit a
        // shaft.
        useOn(fakePlayer("fitter"), new ItemStack(AllBlocks.SHAFT.asItem()), bogey, Direction.UP);

        assertTrue(BogeyShaft.isShafted(level.getBlockState(bogey)));
    }

    @Test
    void aShaftedBogeyPassesAnEnginesRotationToTheGearboxBeyondIt() {
        BlockPos engine = new BlockPos(7000, 64, 2);
        BlockPos bogey = engine.relative(Direction.EAST);
        // The engine, bogey and transmission sit in one row running east along x.
        BlockPos gearbox = bogey.relative(Direction.EAST);
        level.setBlockAndUpdate(engine, SmallEngineBlocks.ENGINES.get(DyeColor.RED).get().defaultBlockState()
                .setValue(SmallEngineBlock.HORIZONTAL_FACING, Direction.EAST));
        // The bogey's axis is set to X so that its fitted shaft lines up with the east-west row.
        level.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X));
        useOn(fakePlayer("fitter"), new ItemStack(AllBlocks.SHAFT.asItem()), bogey, Direction.UP);
        level.setBlockAndUpdate(gearbox, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.EAST));
        ((SmallEngineBlockEntity) level.getBlockEntity(engine)).getTank()
                .fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);

        TestServer.tick(5);

        // Any nonzero speed at the transmission shows the rotation crossed the shafted bogey.
        assertNotEquals(0f, ((KineticBlockEntity) level.getBlockEntity(gearbox)).getSpeed());
    }

    @Test
    void aBogeySetOnTheGroundTakesTheDroppedShapeAndOneOnAWallTheRaisedOne() {
        FakePlayer player = fakePlayer("layer");
        BlockPos floor = new BlockPos(7001, 64, 1);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        useOn(player, BogeyItem.of(BogeyChoice.CREATE_STANDARD, 2), floor, Direction.UP);
        // The item places a grounded bogey on the block beside the face used, here one above the
        // floor.
        BlockPos grounded = floor.above(); // the item sets a grounded bogey on the spot beside the face
        // assertSame requires the exact shape constant, not just an equal shape.
        assertSame(BogeyGroundDrop.SHAPE, level.getBlockState(grounded).getShape(level, grounded));

        BlockPos wall = new BlockPos(7003, 65, 1);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        // Used on the wall's south face, the item places the bogey beside the wall with nothing
        // under it, so it takes the raised shape.
        useOn(player, BogeyItem.of(BogeyChoice.CREATE_STANDARD, 2), wall, Direction.SOUTH);
        BlockPos raised = wall.relative(Direction.SOUTH);
        assertSame(BogeyGroundDrop.RAISED_SHAPE, level.getBlockState(raised).getShape(level, raised));
    }
}
