/*
 * Test helpers that build a working cab car and the players who use it. place sets out bogey,
 * bearing axle, transmission and engine in a row behind the front, decks them with stone and tops
 * them with a controller and a handbrake. It pairs the controller's speed and backward frequencies
 * with the transmission's, fuels the engine and ticks the server so the engine starts. build then
 * assembles that row into a SableTrain. Drivers, conductors and dispatchers are FakePlayers that
 * tests move, seat or let click, and the assertion helpers read the car body's position and the
 * controller's state afterwards.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.joml.Vector3d;

/**
 * Cab cars on straight track along x: behind the bogey a bearing axle, a transmission and a fuelled
 * small engine, decked with stone, a cab controller bound to the transmission on the deck and a
 * handbrake beside it; and the driver who takes its controls.
 */
public final class Cabs {
    /**
     * Only static helpers and nested types; never instantiated.
     */
    private Cabs() {
    }

    /** A player who keeps the chat lines sent to them. */
    public static final class Driver extends FakePlayer {
        /**
         * Filled by sendSystemMessage; tests count lines in it through heard(String).
         */
        final List<String> heard = new ArrayList<>();

        Driver(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "driver"));
        }

        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            heard.add(message.getString());
        }

        /**
         * Counts every line that contains text, so a message sent twice counts 2.
         */
        public long heard(String text) {
            return heard.stream().filter(line -> line.contains(text)).count();
        }

        /** Leaves the world and the player list. */
        public void leave() {
            discard();
            level().getServer().getPlayerList().remove(this);
        }
    }

    /** A driver in the player list, who owns the cabs built for them. */
    public static Driver driver(ServerLevel level) {
        Driver driver = new Driver(level);
        // The driver joins the player list before entering the level; leave undoes both.
        level.getServer().getPlayerList().placeNewPlayer(driver);
        level.addFreshEntity(driver);
        return driver;
    }

    /**
     * Builds a cab whose front faces {@code ahead} (east or west) around a bogey at {@code bogey},
     * lets its engine start, and assembles it for the owner; blocks already joined to the deck go
     * along.
     */
    public static SableTrain build(ServerLevel level, BlockPos bogey, Direction ahead, UUID owner, String name) {
        // Delegates using the shared TestServer.
        return build(TestServer.get(), level, bogey, ahead, owner, name);
    }

    /** {@link #build(ServerLevel, BlockPos, Direction, UUID, String)} in a level of the given server, which ticks. */
    public static SableTrain build(DedicatedServer server, ServerLevel level, BlockPos bogey, Direction ahead, UUID owner, String name) {
        place(server, level, bogey, ahead);
        // The heading vector takes only the x step, so ahead must be east or west; north or south
        // would give a zero vector.
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(ahead.getStepX(), 0, 0), owner, name);
    }

    /** The cab's blocks of {@link #build}, its engine started, left unassembled. */
    public static void place(DedicatedServer server, ServerLevel level, BlockPos bogey, Direction ahead) {
        Direction back = ahead.getOpposite();
        // From front to back each block is one step behind the last: bogey, axle, transmission,
        // engine. With the bogey at x and the cab facing east, the engine is at x − 3.
        BlockPos axle = bogey.relative(back), transmission = axle.relative(back), engine = transmission.relative(back);
        // Flag 3 makes setBlock update neighbours and send the change to clients.
        level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        // The axle faces back while the transmission and engine face ahead.
        level.setBlock(axle, LoconauticsRegistries.BEARING_AXLE.get().defaultBlockState().setValue(HorizontalKineticBlock.HORIZONTAL_FACING, back), 3);
        level.setBlock(transmission, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState().setValue(HorizontalKineticBlock.HORIZONTAL_FACING, ahead), 3);
        level.setBlock(engine, SmallEngineBlocks.ENGINES.get(DyeColor.RED).get().defaultBlockState().setValue(SmallEngineBlock.HORIZONTAL_FACING, ahead), 3);
        for (BlockPos pos : new BlockPos[] {bogey, axle, transmission, engine})
            level.setBlock(pos.above(), Blocks.STONE.defaultBlockState(), 3);
        // The controller sits on the deck over the transmission (two blocks up) and faces back
        // toward the driver.
        level.setBlock(transmission.above(2), AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState()
                .setValue(AnalogControllerBlock.FACING, back), 3);
        // The handbrake sits on the deck over the axle, and handbrake(SableTrain, boolean) later
        // powers the block north of it.
        level.setBlock(axle.above(2), LoconauticsRegistries.HANDBRAKE.get().defaultBlockState(), 3);
        // One tick lets the placed blocks update before their block entities are set up below.
        server.tick(() -> true);

        ItemStack speedA = new ItemStack(Items.COAL), speedB = new ItemStack(Items.QUARTZ);
        ItemStack directionA = new ItemStack(Items.EMERALD), directionB = new ItemStack(Items.GOLD_INGOT);
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(transmission.above(2));
        // Each pair of items is a frequency. The controller's speed and backward pairs match the
        // transmission's speed and direction pairs, which is what lets the lever drive the
        // gearbox.
        controller.setFrequency(speedA, speedB);
        controller.setBackwardFrequency(directionA, directionB);
        TransmissionBlockEntity gearbox = (TransmissionBlockEntity) level.getBlockEntity(transmission);
        gearbox.setSpeedFrequency(speedA, speedB);
        gearbox.setDirectionFrequency(directionA, directionB);
        ((SmallEngineBlockEntity) level.getBlockEntity(engine)).getTank()
                .fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        // Five ticks let the fuelled engine start before the row is assembled.
        for (int i = 0; i < 5; i++) server.tick(() -> true);
    }

    /** The driver steps up to the car's controller and takes it with a right click. */
    public static void takeControls(Driver driver, SableTrain train) {
        AnalogControllerBlockEntity controller = controller(train);
        // The controller's position inside the car body is turned into world coordinates, because
        // the car has moved since it was assembled.
        Vector3d at = SubLevelData.worldOfBlock(SableTrainSpawner.carBody(train), controller.getBlockPos());
        // One block south of the controller, within reach.
        driver.moveTo(at.x, at.y, at.z + 1, 0, 0);
        // A right click with an empty hand on the controller's top face; the hit result uses the
        // controller's own block position.
        driver.gameMode.useItemOn(driver, (ServerLevel) driver.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(controller.getBlockPos()), Direction.UP, controller.getBlockPos(), false));
    }

    static AnalogControllerBlockEntity controller(SableTrain train) {
        // Looks the controller up in the car body, where the assembled blocks now live.
        return SubLevelBlocks.find(SableTrainSpawner.carBody(train), AnalogControllerBlockEntity.class);
    }

    /** Sets or clears a redstone block beside the car's handbrake. */
    static void handbrake(SableTrain train, boolean on) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        // Two blocks above the bearing axle is where place put the handbrake.
        BlockPos brake = SubLevelBlocks.find(sub, BearingAxleBlockEntity.class).getBlockPos().above(2);
        // Placing the block goes through the car body's own level, since the handbrake now belongs
        // to the car.
        sub.getLevel().setBlock(brake.relative(Direction.NORTH), (on ? Blocks.REDSTONE_BLOCK : Blocks.AIR).defaultBlockState(), 3);
    }

    /** The cab's steering levers reach the bearing axle, as the schedule asks of a locomotive; returns the cab controller. */
    public static AnalogControllerBlockEntity linkSteering(SableTrain train) {
        AnalogControllerBlockEntity controller = controller(train);
        BearingAxleBlockEntity axle = SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class);
        // The left pair matches on controller and axle. The right pair uses the same items in
        // swapped order, so the two channels stay distinct.
        controller.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
        axle.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
        controller.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
        axle.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
        return controller;
    }

    /** A conductor on a seat of the car, and the seat. */
    public record Conductor(SeatEntity seat, FakePlayer player) {
        /** The conductor gets off, and both go. */
        public void leave() {
            // The player gets off the seat before both entities are discarded.
            player.stopRiding();
            player.discard();
            seat.discard();
        }
    }

    /** The conductor sits at the front of the cab controller: above the engine's deck. */
    public static Conductor conductor(ServerLevel level, SableTrain train) {
        // Fixed to west of the controller, which is over the engine's deck only for a cab that
        // faces east.
        SeatEntity seat = new SeatEntity(level, controller(train).getBlockPos().relative(Direction.WEST));
        level.addFreshEntity(seat);
        FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        conductor.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0, 0);
        level.addFreshEntity(conductor);
        // True forces the mount.
        conductor.startRiding(seat, true);
        return new Conductor(seat, conductor);
    }

    /** A dispatcher right-clicks the conductor holding {@code held}. */
    public static void click(ServerLevel level, FakePlayer conductor, ItemStack held) {
        FakePlayer dispatcher = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dispatcher"));
        dispatcher.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Posts the interaction event straight to the event bus, so no connection or reach is
        // needed; the dispatcher never joins the level.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, conductor));
    }

    /** A hundred ticks on: the cab's lever is back in neutral and the train stands within a few blocks of x = from. */
    static void assertStoppedWithinAFewBlocks(AnalogControllerBlockEntity controller, SableTrain train, double from) {
        TestServer.tick(100);
        assertEquals(0, controller.getCurrentPower(), "the lever is given back in neutral");
        assertEquals(0, train.speed(), 1e-3);
        // Only the distance travelled past from is bounded, so a train that rolled back would also
        // pass.
        assertTrue(x(train) - from < 8, "stopped within a few blocks: " + (x(train) - from));
    }

    /** Where the car's body stands along x. */
    static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
