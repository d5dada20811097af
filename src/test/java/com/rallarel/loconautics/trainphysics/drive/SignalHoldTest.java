package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.compat.computercraft.LoconauticsLuaApi;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** A signal held red by a computer reads red, and a scheduled cab heading past it stops short of it until it is released; the cab beyond it keeps it red. */
class SignalHoldTest {
    private static final int Y = 100;
    private static final int Z = 1900;
    private static final int X0 = 12000;
    private static final int X1 = 12100;

    @Test
    void aComputerHeldSignalReadsRedAndStopsAScheduledCabUntilReleased() throws Exception {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos stationPos = target(level, new BlockPos(X0 + 80, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        BlockPos signalPos = target(level, new BlockPos(X0 + 40, Y, Z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        TestServer.tick(2);
        ((StationBlockEntity) level.getBlockEntity(stationPos)).getStation().name = "Beyond";
        UUID signal = ((SignalBlockEntity) level.getBlockEntity(signalPos)).getSignal().getId();
        LoconauticsLuaApi computer = new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return signalPos.above(); }
            @Override public void queueEvent(String event, Object... arguments) { }
        });

        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Held Local");
        SeatEntity seat = new SeatEntity(level, SableTrainSpawner.carBody(train).getPlot().getCenterBlock().offset(-3, 2, 0));
        level.addFreshEntity(seat);
        FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        conductor.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0, 0);
        level.addFreshEntity(conductor);
        conductor.startRiding(seat, true);
        boolean remote = LoconauticsConfig.CC_REMOTE_CONTROL.get();
        LoconauticsConfig.CC_REMOTE_CONTROL.set(true);
        try {
            computer.holdSignal(args(signal.toString()));
            TestServer.tick(2);
            assertEquals(15, level.getBlockState(signalPos).getAnalogOutputSignal(level, signalPos), "held: red");

            AnalogControllerBlockEntity controller = Cabs.controller(train);
            BearingAxleBlockEntity axle = SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class);
            controller.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            axle.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            controller.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            axle.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            ItemStack schedule = AllItems.SCHEDULE.asStack();
            schedule.set(AllDataComponents.TRAIN_SCHEDULE, schedule("Beyond"));
            FakePlayer dispatcher = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dispatcher"));
            dispatcher.setItemInHand(InteractionHand.MAIN_HAND, schedule);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, conductor));

            TestServer.tick(400);
            double held = x(train);
            assertEquals(0, train.speed(), 1e-3, "stopped at the red");
            assertTrue(held > X0 + 20 && held < X0 + 40, "short of the signal: " + held);

            computer.releaseSignal(args(signal.toString()));
            TestServer.tick(100);
            assertTrue(x(train) > X0 + 42, "released, it runs on past the signal: " + x(train));
            assertEquals(15, level.getBlockState(signalPos).getAnalogOutputSignal(level, signalPos), "the cab in the block beyond: red");
        } finally {
            LoconauticsConfig.CC_REMOTE_CONTROL.set(remote);
            SignalOverrides.clear();
            conductor.stopRiding();
            conductor.discard();
            seat.discard();
            SableScheduleRuntime.clear(train.id());
            ScheduleProgressStore.get(TestServer.server()).remove(train.id());
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(signalPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Places the block beside the row, targeting the track south of it, facing east. */
    private static BlockPos target(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        level.setBlock(pos, state, 3);
        CompoundTag target = new CompoundTag();
        target.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, 0, -1)));
        target.putBoolean("TargetDirection", true);
        level.getBlockEntity(pos).loadWithComponents(target, level.registryAccess());
        return pos;
    }

    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override public int count() { return values.length; }
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
    }

    private static CompoundTag schedule(String station) {
        CompoundTag instruction = new CompoundTag(), data = new CompoundTag(), entry = new CompoundTag(), tag = new CompoundTag();
        data.putString("Text", station);
        instruction.putString("Id", "create:destination");
        instruction.put("Data", data);
        entry.put("Instruction", instruction);
        entry.put("Columns", new ListTag());
        ListTag list = new ListTag();
        list.add(entry);
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", false);
        return tag;
    }

    private static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
