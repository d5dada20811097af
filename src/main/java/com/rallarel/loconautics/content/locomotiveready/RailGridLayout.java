package com.rallarel.loconautics.content.locomotiveready;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlock;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The standard layout of a locomotive-ready world: two double-lane lines crossing at the center, with turn arcs in
 * every quadrant, and on each of the four arms possibly a pair of stations plus a few signals topped with nixie tubes.
 * Built as Create track blocks and block entity NBT, returned as placements grouped by chunk.
 */
public final class RailGridLayout {

    /**
     * nbt is null for blocks without a block entity, since blockEntities.get returns null there.
     */
    public record Placement(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** Full width of the layout in blocks along each axis. */
    public static final int SPAN = 192;

    /**
     * 96: lanes run from -96 to 95 around the center.
     */
    public static final int HALF = SPAN / 2;
    /**
     * Lanes lie 3 blocks either side of each axis.
     */
    private static final int LANE = 3;
    private static final int RIGHT_TURN_OFFSET = 20;
    private static final int LEFT_TURN_OFFSET = 10 * LANE;
    private static final int SIGNAL_OFFSET = 10 * LANE + 3;
    private static final int ARM_FIRST = 10 * LANE + 10;
    private static final int ARM_LAST = HALF - 6;
    private static final int PLATFORM_LENGTH = 9;
    private static final int SIDE_GAP = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int cx;
    private final int oy;
    private final int cz;
    private final RandomSource random;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
    private final Map<BlockPos, ListTag> connections = new HashMap<>();

    /**
     * All randomness comes from this seeded source in a fixed draw order, so one seed always gives
     * the same layout, names and ids.
     */
    private RailGridLayout(int cx, int oy, int cz, long seed) {
        this.cx = cx;
        this.oy = oy;
        this.cz = cz;
        this.random = RandomSource.create(seed);
    }

    /** Builds the whole layout and groups it by the chunk each block falls into. */
    public static Map<Long, List<Placement>> buildByChunk(int cx, int oy, int cz, long seed) {
        RailGridLayout layout = new RailGridLayout(cx, oy, cz, seed);
        layout.lay();
        Map<Long, List<Placement>> out = new HashMap<>();
        // Only blocks is iterated, and every block entity position also has a block. Positions
        // written twice keep their last state.
        layout.blocks.forEach((pos, state) -> out
            .computeIfAbsent(new ChunkPos(pos).toLong(), k -> new ArrayList<>())
            .add(new Placement(pos, state, layout.blockEntities.get(pos))));
        return out;
    }

    // Negative Z is north, positive X is east.

    /** The block {@code dx} east and {@code dz} south of center at the base level. */
    private BlockPos at(int dx, int dz) {
        return new BlockPos(cx + dx, oy, cz + dz);
    }

    /** Travel sign of a lane: its side for lanes along X, the negated side for lanes along Z. */
    private static int travel(boolean alongX, int laneSide) {
        // Example: the east-west lane at z = +3 has travel +1, and the north-south lane at x = +3
        // has travel -1.
        return alongX ? laneSide : -laneSide;
    }

    /** A lane cell: {@code along} blocks from center along the axis, on the given side of it. */
    private BlockPos laneCell(boolean alongX, int laneSide, int along) {
        return alongX ? at(along, laneSide * LANE) : at(laneSide * LANE, along);
    }

    /** A cell beside a lane: {@code along} from center, {@code distance} blocks from the axis. */
    private BlockPos sideCell(boolean alongX, int laneSide, int along, int distance) {
        int across = laneSide * distance;
        return alongX ? at(along, across) : at(across, along);
    }

    private void lay() {
        // Straight rails: two lanes along each axis across the whole layout.
        for (int d = -HALF; d < HALF; d++) {
            for (int s = -1; s <= 1; s += 2) {
                track(laneCell(true, s, d), TrackShape.XO);
                track(laneCell(false, s, d), TrackShape.ZO);
            }
        }
        // Every lane crossing gets a crossing piece, and every quadrant a right-turn arc and a wider left-turn arc.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // Both straight loops write to this cell; the crossing piece must come after them
                // to overwrite it.
                track(at(sx * LANE, sz * LANE), TrackShape.CR_O);
                // Example with sx = sz = 1: from (20, 3) on the X lane to (3, 20) on the Z lane.
                arc(at(sx * RIGHT_TURN_OFFSET, sz * LANE), at(sx * LANE, sz * RIGHT_TURN_OFFSET), sx, sz);
                // Crosses to the far lanes: with sx = sz = 1, from (30, -3) to (-3, 30).
                arc(at(sx * LEFT_TURN_OFFSET, -sz * LANE), at(-sx * LANE, sz * LEFT_TURN_OFFSET), sx, sz);
            }
        }

        // One signal per lane ahead of the crossings.
        for (int i = 0; i < 4; i++) {
            boolean alongX = (i & 1) == 0;
            int s = (i & 2) == 0 ? 1 : -1;
            int ts = travel(alongX, s);
            // Example i = 0: lane z = +3, travel +1, so the signal sits at x = -33, before the
            // crossings in its travel direction.
            signal(laneCell(alongX, s, -ts * SIGNAL_OFFSET), alongX, s, ts);
        }

        for (int i = 0; i < 4; i++) {
            layArm((i & 1) == 0, (i & 2) == 0 ? 1 : -1);
        }

        // Tracks with curve ends get a block entity holding their connections.
        connections.forEach((pos, tag) -> {
            // Arc ends always lie on lane cells placed by the straight loop, so blocks.get never
            // returns null here.
            blocks.put(pos, blocks.get(pos).setValue(TrackBlock.HAS_BE, true));
            CompoundTag nbt = entityTag(AllBlockEntityTypes.TRACK.get(), pos);
            nbt.put("Connections", tag);
            blockEntities.put(pos, nbt);
        });
    }

    /** Places a track block with its shape; HAS_BE is resolved later if connections attach to it. */
    private void track(BlockPos pos, TrackShape shape) {
        blocks.put(pos, AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, shape).setValue(TrackBlock.HAS_BE, false));
    }

    /**
     * A bezier curve between two lane cells, leaving A along -sx and B along -sz, stored on the track at both ends.
     */
    private void arc(BlockPos a, BlockPos b, int sx, int sz) {
        Vec3 normalA = new Vec3(-sx, 0, 0);
        // Both normals point back toward the center along their lane.
        Vec3 normalB = new Vec3(0, 0, -sz);
        // Each curve end sits on the edge of its cell that faces the curve.
        Vec3 fromA = new Vec3(a.getX() + 0.5 + normalA.x * 0.5, oy, a.getZ() + 0.5);
        Vec3 fromB = new Vec3(b.getX() + 0.5, oy, b.getZ() + 0.5 + normalB.z * 0.5);
        BezierConnection primary = new BezierConnection(Couple.create(a, b), Couple.create(fromA, fromB),
            Couple.create(normalA, normalB), Couple.create(UP, UP), true, false, TrackMaterial.ANDESITE);
        // Each end stores the curve in its own view; b gets the secondary one.
        connections.computeIfAbsent(a, k -> new ListTag()).add(primary.write(a));
        connections.computeIfAbsent(b, k -> new ListTag()).add(primary.secondary().write(b));
    }

    /**
     * Maybe a station on both lanes, then one or two signals per lane, kept apart from each other and from the
     * stations.
     */
    private void layArm(boolean alongX, int s) {
        // Along-positions reserved around the station, so signals keep clear of it.
        List<Integer> used = new ArrayList<>();
        if (random.nextFloat() < 0.5f) {
            // nextInt(41) gives start 40..80, so the platform ends by 88, before ARM_LAST.
            int start = ARM_FIRST + random.nextInt(ARM_LAST - ARM_FIRST - PLATFORM_LENGTH);
            for (int side = -1; side <= 1; side += 2) {
                station(alongX, s, side, start);
            }
            // Reserves start - 6 through start + 14.
            for (int t = start - SIDE_GAP - 2; t < start + PLATFORM_LENGTH + SIDE_GAP + 2; t++) {
                used.add(t);
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            // Each lane copies the station reservation but picks its signals independently of the
            // other lane.
            List<Integer> taken = new ArrayList<>(used);
            int count = 1 + random.nextInt(2);
            // After 12 tries, fewer signals than count may be placed.
            for (int tries = 0; tries < 12 && count > 0; tries++) {
                int t = ARM_FIRST + random.nextInt(ARM_LAST - ARM_FIRST);
                boolean clear = true;
                for (int u : taken) {
                    // A candidate needs more than 6 blocks of distance from every taken position.
                    clear &= Math.abs(u - t) > SIDE_GAP + 2;
                }
                if (clear) {
                    taken.add(t);
                    count--;
                    // s * t puts the signal on this arm's side of the center.
                    signal(laneCell(alongX, side, s * t), alongX, side, travel(alongX, side));
                }
            }
        }
    }

    /**
     * A 9-long, 5-wide stone brick platform one block below the lane level beside one lane, with a randomly named track
     * station at its middle targeting the lane.
     */
    private void station(boolean alongX, int s, int side, int start) {
        for (int t = start; t < start + PLATFORM_LENGTH; t++) {
            // Distances 4..8 from the axis, 5 rows wide.
            for (int d = SIDE_GAP; d <= SIDE_GAP + 4; d++) {
                blocks.put(sideCell(alongX, side, s * t, d).below(), Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        // The platform's middle cell, start + 4.
        int t = s * (start + PLATFORM_LENGTH / 2);
        BlockPos rail = laneCell(alongX, side, t);
        // 7 from the axis, i.e. 4 outward from the lane, above the platform rows.
        BlockPos stationPos = sideCell(alongX, side, t, SIDE_GAP + 3);
        blocks.put(stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState());
        CompoundTag nbt = targetingTag(AllBlockEntityTypes.TRACK_STATION.get(), stationPos, rail, travel(alongX, side) < 0);
        CompoundTag migrate = new CompoundTag();
        migrate.putString("Name", StationNames.random(random));
        nbt.put("Migrate", migrate);
        blockEntities.put(stationPos, nbt);
    }

    /**
     * A signal beside the lane at {@code trackPos}, targeting that track, with an orange nixie tube on top facing the
     * track.
     */
    private void signal(BlockPos trackPos, boolean alongX, int s, int travelSign) {
        // s * 4, so the signal sits 7 from the axis like the stations: lane z = +3 puts it at z =
        // +7.
        int out = s * (SIDE_GAP + 3 - LANE);
        BlockPos signalPos = alongX
            ? new BlockPos(trackPos.getX(), oy, trackPos.getZ() + out)
            : new BlockPos(trackPos.getX() + out, oy, trackPos.getZ());
        // The signal lies on the outward side of its lane, so the tube faces back toward the axis.
        Direction towardTrack = alongX ? (s > 0 ? Direction.NORTH : Direction.SOUTH) : (s > 0 ? Direction.WEST : Direction.EAST);
        blocks.put(signalPos, AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        blocks.put(signalPos.above(), AllBlocks.ORANGE_NIXIE_TUBE.get().defaultBlockState().setValue(NixieTubeBlock.FACING, towardTrack));
        blockEntities.put(signalPos, targetingTag(AllBlockEntityTypes.TRACK_SIGNAL.get(), signalPos, trackPos, travelSign < 0));
    }

    /** Block entity NBT targeting a track: direction flag, relative TargetTrack offset and a random id. */
    private CompoundTag targetingTag(BlockEntityType<?> type, BlockPos pos, BlockPos targetPos, boolean direction) {
        CompoundTag tag = entityTag(type, pos);
        tag.putBoolean("TargetDirection", direction);
        // Stored as an offset from the block entity, not absolute.
        tag.put("TargetTrack", NbtUtils.writeBlockPos(targetPos.subtract(pos)));
        // Drawn from the seeded source, so ids repeat for the same seed.
        tag.putUUID("Id", new UUID(random.nextLong(), random.nextLong()));
        return tag;
    }

    /** The minimal block entity NBT: type id and absolute position. */
    private static CompoundTag entityTag(BlockEntityType<?> type, BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }
}
