/*
 * Builds two train carriages on a track row beside an assembling station, with a swivel bearing on
 * the deck between them, and checks what station assembly makes of that bearing. hingedCars lays
 * the scene, records the ids of trains that already exist in before, and delivers the assemble
 * packet as a fake player. It returns only the trains that are new. One test checks that the
 * bearing's plate sits in the other car and records its parent, and that the bearing holds a valid
 * rotary constraint. The other test sends merging glue across the two cars and expects it to be
 * refused. clear removes only the trains that before did not list, then wipes the station and the
 * track row.
 */
package com.rallarel.loconautics.mixin.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.mixin.sable.swivel.SwivelBearingAccessor;
import com.rallarel.loconautics.mixin.sable.swivel.SwivelPlateAccessor;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.index.SimItems;
import dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A swivel bearing between two carriages assembled at a station hinges the two cars: its plate lands in the other car;
 * merging glue between hinged cars is refused.
 */
class SwivelBearingHingeTest {
    /**
     * Track runs along x from X0 to X1 at height Y in row Z. Bogeys stand at Y + 1 and the deck at
     * Y + 2, and the station sits one row over at Z + 1, at x 9535 inside the track span.
     */
    private static final int X0 = 9500, X1 = 9540, Y = 64, Z = 740;
    private static final BlockPos STATION = new BlockPos(9535, Y, Z + 1);
    private final ServerLevel level = TestServer.level();

    @AfterEach
    void clear() {
        // The loop walks a copy of the registry, so any change that remove makes to the registry
        // cannot disturb it. Only trains with a car, on this level, and missing from before are
        // removed, so trains that existed before the test stay in place.
        for (SableTrain train : List.copyOf(SableTrainRegistry.all()))
            if (train.car() != null && train.level() == level && !before.contains(train.id())) SableTrainSpawner.remove(train);
        level.setBlock(STATION, Blocks.AIR.defaultBlockState(), 3);
        TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
    }

    /**
     * The set is filled in hingedCars just before assembly and read by both the filter there and
     * clear. JUnit makes a new instance for each test by default, so each test starts with an
     * empty set.
     */
    private final Set<UUID> before = new HashSet<>();
    private final FakePlayer player = ItemUseFixtures.fakePlayer("assembler");

    /** Two carriages on the row, a swivel bearing on the east one facing the west one, assembled at the station; returns the two cars. */
    private List<SableTrain> hingedCars() {
        TrainFixtures.layTrack(X0, X1, Y, Z);
        TrainFixtures.assemblingStation(level, STATION);
        // Two bogeys at x 9520 and 9510 give two carriages, which is why hingedCars asserts
        // exactly two new trains.
        for (int x : new int[] {9520, 9510})
            level.setBlock(new BlockPos(x, Y + 1, Z), AllBlocks.SMALL_BOGEY.get().defaultBlockState(), 3);
        for (int x = 9510; x <= 9520; x++)
            level.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        // This overwrites the middle deck block at x 9515 with the bearing. Facing west, it points
        // from the east carriage at the west one, leaving stone at 9510 to 9514 and 9516 to 9520.
        level.setBlock(new BlockPos(9515, Y + 2, Z), SimBlocks.SWIVEL_BEARING.getDefaultState().setValue(SwivelBearingBlock.FACING, Direction.WEST), 3);
        // The ids are taken after the scene is built and before the packet is sent, so the filter
        // below catches exactly the trains this assembly made.
        SableTrainRegistry.all().forEach(t -> before.add(t.id()));

        player.setPos(9530, Y + 1, Z + 3);
        // The first argument true sends the packet toward the server, handled as if this player
        // had sent it.
        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(STATION), player);
        List<SableTrain> built = SableTrainRegistry.all().stream().filter(t -> !before.contains(t.id())).toList();
        assertEquals(2, built.size());
        return built;
    }

    /** The plot cell of a world cell of the deck, in whichever car holds a block there. */
    private BlockPos inCar(List<SableTrain> cars, BlockPos world) {
        for (SableTrain car : cars) {
            // The car's sub-level is looked up by the id its train carries, and its logical pose
            // is inverted to turn the world cell's centre into that car's plot coordinates.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(car.car().subLevelId());
            Vec3 local = sub.logicalPose().transformPositionInverse(Vec3.atCenterOf(world));
            BlockPos pos = BlockPos.containing(local.x, local.y, local.z);
            // Plot blocks live in the same level, so a non-air block at the mapped cell means this
            // car holds it. A world cell that no car covers maps to air in every car and falls
            // through to the throw.
            if (!level.getBlockState(pos).isAir()) return pos;
        }
        throw new AssertionError("no car holds " + world);
    }

    @Test
    void aBearingBetweenTwoCarriagesHingesTheirCars() {
        List<SableTrain> built = hingedCars();
        // Registry order decides which of a and b is east, so nothing below assumes which car
        // holds the bearing.
        UUID a = built.get(0).car().subLevelId(), b = built.get(1).car().subLevelId();
        assertTrue(ArticulationLinks.hinged(level, a, b), "the bearing points at the other car");
        // The bearing is searched for in car a first and then in car b. getFirst throws if neither
        // car has one.
        SwivelBearingBlockEntity bearing = SubLevelBlocks.findAll(SubLevelContainer.getContainer(level).getSubLevel(a), SwivelBearingBlockEntity.class)
                .stream().findFirst().orElseGet(() -> SubLevelBlocks.findAll(SubLevelContainer.getContainer(level).getSubLevel(b),
                        SwivelBearingBlockEntity.class).getFirst());
        // If no block entity exists at the plate position, the cast of null gives null, and the
        // next assertion reports it.
        SwivelBearingPlateBlockEntity plate = (SwivelBearingPlateBlockEntity) level.getBlockEntity(bearing.getPlatePos());
        assertNotNull(plate, "the plate landed in the other car");
        assertEquals(bearing.getBlockPos(), ((SwivelPlateAccessor) plate).loconautics$getParent());
        // The plate must name both the bearing's block position and the sub-level that contains
        // the bearing, because a position alone is ambiguous across cars.
        assertEquals(Sable.HELPER.getContaining(bearing).getUniqueId(), ((SwivelPlateAccessor) plate).loconautics$getParentSubLevelId());
        RotaryConstraintHandle hinge = ((SwivelBearingAccessor) bearing).loconautics$getHandle();
        assertTrue(hinge != null && hinge.isValid(), "the bearing hinges the plate's car to its own");
    }

    @Test
    void mergingGlueBetweenHingedCarsIsRefused() {
        List<SableTrain> cars = hingedCars();
        // Deck cells at x 9518 and 9512 lie on either side of the bearing at 9515, so one maps
        // into each car. Example: 9518 maps into the east car's plot.
        BlockPos east = inCar(cars, new BlockPos(9518, Y + 2, Z)), west = inCar(cars, new BlockPos(9512, Y + 2, Z));
        player.setItemInHand(InteractionHand.MAIN_HAND, SimItems.MERGING_GLUE.asStack());

        // The glue asks to join the cell above each deck block, both facing down. Refusal is shown
        // by both cells staying air and the single glue stack in hand keeping its count of 1.
        NetworkRegistry.deliver(true, new PlaceMergingGluePacket(east.above(), Direction.DOWN, west.above(), Direction.DOWN), player);
        assertTrue(level.getBlockState(east.above()).isAir() && level.getBlockState(west.above()).isAir(), "no glue placed");
        assertEquals(1, player.getMainHandItem().getCount(), "the glue is kept");
    }
}
