/*
 * Builds train scenes in TestServer's world for tests: straight track along x, cars made into
 * Sable sub-levels by hand or through SableTrainSpawner, Create carriages and stations, turntable
 * bearings, and command runners. Hand-built trains use the fixed x range from HAND_BUILT_X0 to
 * HAND_BUILT_X1 in a row z chosen by the test, so tests keep apart by z; savedTrain and
 * removeSavedTrain go in pairs on the same z. Track set with setBlock joins Create's graph only on
 * a later tick, which is why layTrack(int...) and the station helpers tick before returning.
 * Watcher and runCommand collect command feedback as a player would receive it.
 */
package com.rallarel.loconautics;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Vector3d;

/** Trains on straight track along x, Sable's and Create's, their stations and turntables, for the tests of train physics, lookup and debug commands. */
public final class TrainFixtures {
    /**
     * Hand-built rows cover x 5000 to 5029. savedTrain lays track up to HAND_BUILT_X1 - 1, and
     * removeSavedTrain clears the same half-open range.
     */
    private static final int HAND_BUILT_X0 = 5000;
    private static final int HAND_BUILT_X1 = 5030;

    private TrainFixtures() {
    }

    /**
     * A one-bogey car on a straight track along x at row z, registered and saved as an assembly
     * leaves it. The car is put together by hand, without a station.
     */
    public static SableTrain savedTrain(String name, int z) {
        // The track lies at y 64 and the bogey at y 65 directly above it, with x 5010 inside the
        // laid range.
        layTrack(HAND_BUILT_X0, HAND_BUILT_X1 - 1, 64, z);
        SableTrain train = handBuiltCar(TestServer.level(), new BlockPos(5010, 65, z), AllBlocks.SMALL_BOGEY.get().defaultBlockState(),
                Blocks.STONE.defaultBlockState());
        train.setName(name);
        // The train is registered so it can be found by id, and persisted as a save would write
        // it, so both live and saved lookups find it.
        SableTrainRegistry.register(train);
        SableTrainPersistence.persist(train);
        return train;
    }

    /**
     * A car of one bogey and the block on top of it, put together by hand (without a station) on the
     * track below and made a Sable train running east, not yet registered.
     */
    public static SableTrain handBuiltCar(ServerLevel level, BlockPos bogey, BlockState bogeyState, BlockState top) {
        level.setBlockAndUpdate(bogey, bogeyState);
        level.setBlockAndUpdate(bogey.above(), top);
        // The rail search runs below the bogey with heading +x and yields the contact point and
        // the rail's up normal. A null hit would throw on the next line.
        SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(level, bogey, new Vec3(1, 0, 0));
        RailCarriage rail = RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
        // Exactly the bogey and the block above it are assembled. The bounding box is that single
        // column; for example, a bogey at (5010, 65, z) gives a box from (5010, 65, z) to (5010,
        // 66, z).
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(level, bogey, Set.of(bogey, bogey.above()),
                new BoundingBox3i(bogey.getX(), bogey.getY(), bogey.getZ(), bogey.getX(), bogey.getY() + 1, bogey.getZ()));
        // The bogey keeps a rail point of its own: the car's is recentred on the bogey's each step.
        SableTrain.Car car = new SableTrain.Car(sub.getUniqueId(), rail,
                List.of(new SableTrain.Bogey(BlockPos.ZERO, RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0))), null, null);
        return new SableTrain(UUID.randomUUID(), level, car, false);
    }

    /** Undoes {@link #savedTrain}: forgets and unsaves the train, removes its body and the track of row z. */
    public static void removeSavedTrain(SableTrain train, int z) {
        ServerLevel level = TestServer.level();
        // The live registry entry is dropped first, then the saved copy; a body already gone is
        // skipped by the null check below.
        SableTrainRegistry.remove(train.id());
        SableTrainPersistence.unpersist(TestServer.server(), train.id());
        ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
        if (sub != null) SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        // Only the track height, y 64, is cleared across the hand-built range.
        for (int x = HAND_BUILT_X0; x < HAND_BUILT_X1; x++) level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState());
    }

    /** Lays straight track along x from x0 to x1 (both included) at height y in row z, and lets it join the graph. */
    public static void layTrack(int x0, int x1, int y, int z) {
        layTrack(TestServer.level(), x0, x1, y, z);
        // The tick lets the new track join the graph before the caller uses it; the level overload
        // leaves that to the caller.
        TestServer.tick(1);
    }

    /** Lays straight track along x from x0 to x1 (both included) at height y in row z of the level; it joins the graph on the next tick. */
    public static void layTrack(ServerLevel level, int x0, int x1, int y, int z) {
        for (int x = x0; x <= x1; x++)
            level.setBlock(new BlockPos(x, y, z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
    }

    /** Removes the train if it is still registered and clears the blocks of the row from y to y + 2 (the removed track leaves its graph). */
    public static void clearTrackRow(SableTrain train, int x0, int x1, int y, int z) {
        ServerLevel level = TestServer.level();
        // The registry check skips a train that the test has already removed; a null train goes
        // straight to clearing.
        if (train != null && SableTrainRegistry.get(train.id()) != null) SableTrainSpawner.remove(train);
        // Three layers from y upward cover the track, a bogey on it and a deck on the bogey.
        for (int x = x0; x <= x1; x++)
            for (int row = y; row <= y + 2; row++)
                level.setBlock(new BlockPos(x, row, z), Blocks.AIR.defaultBlockState(), 3);
    }

    /** A small bogey along x at bogey with a stone block on it. */
    public static void bogeyWithStone(ServerLevel level, BlockPos bogey) {
        // AXIS is set to X explicitly, so the bogey lies along the x track.
        level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        level.setBlock(bogey.above(), Blocks.STONE.defaultBlockState(), 3);
    }

    /** A one-bogey car with a stone deck, assembled on the track. */
    public static SableTrain car(ServerLevel level, BlockPos bogey, String name) {
        bogeyWithStone(level, bogey);
        // Unlike handBuiltCar, assembly goes through the spawner, with heading +x and a fresh
        // random id.
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), name);
    }

    /** Sets a portable storage interface facing the given way on the train's car, dz blocks along z from its deck block; returns where it stands. */
    public static BlockPos storageInterface(SableTrain train, int dz, Direction facing) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        // The block is set in the body's embedded plot at (0, 1, dz) and returned as the same
        // offset from the plot's centre block.
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(0, 1, dz), AllBlocks.PORTABLE_STORAGE_INTERFACE.getDefaultState()
                .setValue(PortableStorageInterfaceBlock.FACING, facing), 3);
        return sub.getPlot().getCenterBlock().offset(0, 1, dz);
    }

    /** A turntable bearing at pos facing the given way. */
    public static TurntableBearingBlockEntity turntableBearing(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlockAndUpdate(pos, LoconauticsRegistries.TURNTABLE_BEARING.get().defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, facing));
        return (TurntableBearingBlockEntity) level.getBlockEntity(pos);
    }

    /** A turntable bearing facing up at pos with a stone plate on top of it. */
    public static TurntableBearingBlockEntity turntable(ServerLevel level, BlockPos pos) {
        TurntableBearingBlockEntity bearing = turntableBearing(level, pos, Direction.UP);
        level.setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        return bearing;
    }

    /** Create's network starts the bearing's extra cog: the bearing assembles its plate on the next tick, which runs. */
    public static void spinCog(TurntableBearingBlockEntity bearing) {
        KineticBlockEntity cog = bearing.getExtraKinetics();
        // The speed is set directly, and onSpeedChanged is told the old speed was 0, as on a start
        // from rest; the tick then runs the bearing's assembly.
        cog.setSpeed(16);
        cog.onSpeedChanged(0);
        TestServer.tick(1);
    }

    /** A turntable bearing at (x, y - 2, z) under a nine-block stone plate with track along x on top, its cog spun. */
    public static TurntableBearingBlockEntity railedPlate(ServerLevel level, int x, int y, int z) {
        // The bearing sits two below y, the stone at y - 1 and the track at y, so the plate's top
        // row is track. The nine blocks run from x - 4 to x + 4.
        TurntableBearingBlockEntity bearing = turntableBearing(level, new BlockPos(x, y - 2, z), Direction.UP);
        for (int i = x - 4; i <= x + 4; i++) {
            level.setBlock(new BlockPos(i, y - 1, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(i, y, z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
        }
        spinCog(bearing);
        return bearing;
    }

    /** An operator beside the bearing at pos sets one turn by degrees through its screen's packet; a redstone block east of it starts the turn. */
    public static void turnPlate(ServerLevel level, BlockPos pos, int degrees) {
        FakePlayer operator = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "operator"));
        // The operator is centred on the bearing's block, two above it and three blocks to the
        // south.
        operator.moveTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 3.5, 0, 0);
        // The packet carries one forward TURN_ANGLE of the given degrees, closed by END, and is
        // delivered as coming from the operator.
        NetworkRegistry.deliver(true, new TurntableConfigurePacket(pos, List.of(
                new TurntableInstruction(TurntableInstructionType.TURN_ANGLE, TurntableSpeedModifier.FORWARD, degrees),
                new TurntableInstruction(TurntableInstructionType.END))), operator);
        // The redstone block goes in after the sequence is set, so the turn starts with the new
        // instructions.
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
    }

    /** A body's turn about the world's up axis, in degrees. */
    public static double yaw(SubLevel body) {
        // The body's local +x is carried into the world, and its angle is taken in the x-z plane.
        // Negating z makes a right-handed turn about +y positive; for example, local +x pointing
        // to world -z gives atan2(1, 0), which is 90.
        Vector3d x = body.logicalPose().transformNormal(new Vector3d(1, 0, 0));
        return Math.toDegrees(Math.atan2(-x.z, x.x));
    }

    /** Places a station or signal block at pos beside a row along x, targeting the track south of it, facing east. */
    public static BlockPos target(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
        CompoundTag target = new CompoundTag();
        target.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, 0, -1)));
        target.putBoolean("TargetDirection", true);
        // The target is read from the tag as a saved block entity would read it, so the block aims
        // at its track without a player.
        level.getBlockEntity(pos).loadWithComponents(target, level.registryAccess());
        return pos;
    }

    /**
     * A carriage for a Create station to assemble: bogeys at back and four blocks east of it under a
     * stone deck, the train controls on the back end's deck facing west (the assembly direction),
     * all glued together; returns the glue.
     */
    public static SuperGlueEntity carriageWithControls(ServerLevel level, BlockPos back) {
        // The bogey four blocks east is set first, then the one at back; both keep their default
        // state.
        for (BlockPos bogey : new BlockPos[] {back.offset(4, 0, 0), back})
            level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState(), 3);
        for (int x = 0; x <= 4; x++)
            level.setBlock(back.offset(x, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(back.above(2), AllBlocks.TRAIN_CONTROLS.getDefaultState().setValue(ControlsBlock.FACING, Direction.WEST), 3);
        // The glue box spans five blocks along x and three up from back, covering the bogeys at y,
        // the deck at y + 1 and the controls at y + 2.
        SuperGlueEntity glue = new SuperGlueEntity(level, new AABB(back.getX(), back.getY(), back.getZ(), back.getX() + 5, back.getY() + 3, back.getZ() + 1));
        // The glue has to be added to the level to exist there.
        level.addFreshEntity(glue);
        return glue;
    }

    /** The player gets on the carriage's entity, as a conductor of a Create train does. */
    public static void ride(Player player, CarriageContraptionEntity carriage) {
        // The player is moved to the carriage before being added, so it enters the level at the
        // carriage; true forces the ride.
        player.moveTo(carriage.getX(), carriage.getY(), carriage.getZ(), 0f, 0f);
        carriage.level().addFreshEntity(player);
        player.startRiding(carriage, true);
    }

    /** Forgets the Create train, if there is one, and discards its carriages' entities. */
    public static void removeCreateTrain(Train train) {
        if (train == null) return;
        // The train leaves Create's global map first; then each carriage's entity is discarded
        // when one is available.
        Create.RAILWAYS.trains.remove(train.id);
        for (Carriage carriage : train.carriages)
            if (carriage.anyAvailableEntity() != null) carriage.anyAvailableEntity().discard();
    }

    /** A station in assembly mode at pos beside a row along x, targeting its track, once it has joined the graph. */
    public static StationBlockEntity assemblingStation(ServerLevel level, BlockPos pos) {
        target(level, pos, AllBlocks.TRACK_STATION.get().defaultBlockState().setValue(StationBlock.ASSEMBLING, true));
        // Two ticks pass before the block entity is read back.
        TestServer.tick(2);
        return (StationBlockEntity) level.getBlockEntity(pos);
    }

    /** A station at pos beside a row along x, targeting its track, given the name once it has joined the graph. */
    public static StationBlockEntity station(ServerLevel level, BlockPos pos, String name) {
        target(level, pos, AllBlocks.TRACK_STATION.get().defaultBlockState());
        TestServer.tick(2);
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        // The name is set on the graph station that the block entity returns, not on the block.
        station.getStation().name = name;
        return station;
    }

    /**
     * Runs the line as the player with permission 4; lines, cleared first, takes what the command
     * shows as feedback (the player adds what is sent to them). Returns the lines shown.
     */
    public static List<String> runCommand(ServerPlayer player, List<String> lines, String line) {
        // Clearing first drops any earlier messages to the player, so only this command's lines
        // come back.
        lines.clear();
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { lines.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        String name = player.getGameProfile().getName();
        // The source names the player as its entity, at the player's own position and level with
        // permission 4. Feedback goes through chat, and messages sent straight to a Watcher land
        // in the same list.
        TestServer.server().getCommands().performPrefixedCommand(new CommandSourceStack(chat, player.position(), Vec2.ZERO,
                player.serverLevel(), 4, name, Component.literal(name), TestServer.server(), player), line);
        // A copy is returned, so a later call that clears lines does not empty it.
        return new ArrayList<>(lines);
    }

    /** A player on the server (who holds the chunks around them) whose commands' lines are kept. */
    public static final class Watcher extends ServerPlayer {
        /**
         * Both the Watcher's own sendSystemMessage and runCommand's chat source add to this list.
         */
        private final List<String> lines = new ArrayList<>();

        public Watcher(ServerLevel level) {
            // Every Watcher gets a random UUID under the same name.
            super(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "watcher"));
        }

        @Override
        public void sendSystemMessage(Component message) {
            lines.add(message.getString());
        }

        public List<String> run(String line) {
            return runCommand(this, lines, line);
        }
    }
}
