package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlock;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailFollower;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.track.ITrackBlock;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Saves and places trains as NBT structure templates. A train is its assembled
 * car, so both directions are one code path:
 * <ul>
 *   <li>save: bound the sub-level plot, {@code fillFromWorld}, write NBT;</li>
 *   <li>place: load the NBT, place it on the rail, then run
 *       {@link SableTrainSpawner#assembleAt}.</li>
 * </ul>
 * Two bundled structures ship with the mod: {@link #DEFAULT_CART} and
 * {@link #BOILER_CART}.
 */
public final class TrainStructures {

    /** Bundled default cart structure. */
    public static final ResourceLocation DEFAULT_CART = LoconauticsConstants.id("default_cart");

    private TrainStructures() {
    }

    /** Bundled boiler cart structure. */
    public static final ResourceLocation BOILER_CART = LoconauticsConstants.id("boiler_cart");

    public static final String TRAIN_IN_THE_WAY = "another train is on the track there";

    /** The bundled default cart's template as NBT, or null when it is missing. */
    @Nullable
    public static CompoundTag defaultCart(ServerLevel level) {
        return bundled(level, DEFAULT_CART);
    }

    /** The bundled boiler-cart template. */
    @Nullable
    public static CompoundTag boilerCart(ServerLevel level) {
        return bundled(level, BOILER_CART);
    }

    @Nullable
    private static CompoundTag bundled(ServerLevel level, ResourceLocation id) {
        // A missing template is logged on every call and turned into a null result, not an
        // exception.
        StructureTemplate template = level.getServer().getStructureManager()
                .get(id).orElse(null);
        if (template == null) {
            LoconauticsConstants.LOGGER.warn("[sabletrain] no cart structure at {}", id);
            return null;
        }
        return template.save(new CompoundTag());
    }

    /** Capture the whole car on a sub-level's plot into an NBT template. */
    @Nullable
    public static CompoundTag capture(ServerLevel level, ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        BlockPos min = new BlockPos(box.minX(), box.minY(), box.minZ());
        // Bounds are inclusive, hence the +1. Example: minX 10 and maxX 14 give a width of 5.
        Vec3i size = new Vec3i(box.maxX() - box.minX() + 1, box.maxY() - box.minY() + 1,
                box.maxZ() - box.minZ() + 1);
        StructureTemplate template = new StructureTemplate();
        // true captures entities too; a null ignore-block keeps every block.
        template.fillFromWorld(level, min, size, true, null);
        return template.save(new CompoundTag());
    }

    /**
     * Retire a train entirely: drop its registry and persistence records, clear its
     * plot blocks and remove the {@link ServerSubLevel} itself from the container,
     * so no empty sub-level is left behind.
     */
    public static void removeBody(ServerLevel level, SableTrain train) {
        // Read before the registry entry is removed, since it is still needed afterwards for the
        // removal broadcast and the plot lookup.
        UUID subId = train.car() == null ? null : train.car().subLevelId();
        // Observers are notified first, then the registry and persistence records go.
        CartLifecycle.fire(train, CartEvent.REMOVED);
        SableTrainRegistry.remove(train.id());
        SableTrainPersistence.unpersist(level.getServer(), train.id());
        SableTrainSyncPacket.broadcastRemoval(subId);
        ServerSubLevel sub = SubLevelData.resolve(level, subId);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Registry and persistence records are dropped even when the sub-level or its container
        // cannot be found. Only the plot wipe and container removal are skipped.
        if (sub == null || container == null) {
            return;
        }
        wipePlot(level, sub);
        // Removes the sub-level only while the container still maps this id to this same instance.
        // A sub-level registered under the id by something else is left alone.
        if (container.getSubLevel(subId) == sub) {
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    /** Blank every block cell inside a sub-level plot's bounding box. */
    private static void wipePlot(ServerLevel level, ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cursor.set(x, y, z);
                    // Cells that are already air are skipped, which saves a setBlock call on each
                    // of them.
                    if (!level.getBlockState(cursor).isAir()) {
                        // Flag 2 updates clients without causing neighbour block updates while the
                        // plot is cleared.
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /** The outcome of a placement attempt. {@code trainId} is null on failure. */
    public record Placement(boolean success, String failure, UUID trainId) {
        static Placement failed(String reason) {
            return new Placement(false, reason, null);
        }
    }

    /**
     * Place one stored cart at {@code railPoint}, assemble it into a train and seat
     * it on the track at {@code loc}. The cart is turned to face the horizontal
     * direction of {@code look}.
     */
    public static Placement place(ServerLevel level, CompoundTag structureTag,
            TrackGraphLocation loc, Vec3 railPoint, Vec3 upNormal, Vec3 look,
            UUID owner, @Nullable String name) {
        StructureTemplate template = new StructureTemplate();
        template.load(level.holderLookup(Registries.BLOCK), structureTag);

        // Turn the cart's front (read off its bearing axles) along the player's
        // horizontal look.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotationFor(look, cartFront(template)))
                .setIgnoreEntities(true);
        // Must use the same settings as the placement, so the anchor is found in rotated local
        // space and matches where the bogey will actually land.
        BlockPos anchor = bogeyAnchor(template, settings);
        if (anchor == null) {
            return Placement.failed("the stored cart has no bogey in it");
        }

        // Lift the seat to just above the rail's top when it sits at or below it.
        BlockPos seat = BlockPos.containing(railPoint);
        SableTrainSpawner.TrackHit rail = SableTrainSpawner.findRailBelow(level, seat, look);
        if (rail != null && seat.getY() <= rail.railY()) {
            // Example: a seat at y=64 over a rail whose railY is 64 is lifted by 1 to y=65. A seat
            // already above the rail is left as is.
            seat = seat.above((rail.railY() + 1) - seat.getY());
        }

        // Shifts the template so the anchor bogey lands exactly on the seat cell.
        BlockPos origin = seat.subtract(anchor);
        if (!roomToPlace(level, template, settings, origin)) {
            return Placement.failed("there is something in the way, clear the space above the track");
        }
        // Flag 2 sends the change to clients without neighbour updates. A false return means
        // nothing was placed, so no train exists to clean up.
        if (!template.placeInWorld(level, origin, origin, settings, level.getRandom(), 2)) {
            return Placement.failed("the cart could not be placed here");
        }

        // Must follow placeInWorld, because it reads the block entities that placement has just
        // created in the world.
        randomizeFrequencies(level, template, settings, origin);

        SableTrain train = SableTrainSpawner.assembleAt(level, seat, look, owner, name);
        if (train == null) {
            return Placement.failed("the cart was placed but would not assemble, check it is on the rail");
        }
        // The cart's own nose can point against the look; seat it reversed then.
        Vec3 carLook = SableTrainSpawner.facesAgainst(level, train,
                SableTrainDriver.axleNose(train)) ? look.reverse() : look;
        SableTrainSpawner.seatCarAt(level, train, loc, upNormal, carLook, false, true);

        return new Placement(true, null, train.id());
    }

    /** The top of a clicked rail - its graph location and up-normal. */
    private record RailHead(TrackGraphLocation location, Vec3 upNormal) {}

    /**
     * Resolve the clicked {@link RailPick}: its graph location and the rail's
     * up-normal. Null when the block is not track or no graph location maps onto
     * it. Shared by {@link #placeAll} and {@link #blockedByTrain}, so clearance is
     * judged on the same rail the rake is placed along.
     */
    @Nullable
    private static RailHead railHeadAt(ServerLevel level, RailPick pick, Vec3 look) {
        BlockState trackState = level.getBlockState(pick.pos());
        if (!(trackState.getBlock() instanceof ITrackBlock track)) {
            return null;
        }
        TrackGraphLocation head = pick.graphLocation(level, track, trackState, look);
        if (head == null || head.graph == null) {
            return null;
        }
        return new RailHead(head, track.getUpNormal(level, pick.pos(), trackState));
    }

    /**
     * The span {@code [offset, half]} each cart in a stored rake occupies along
     * the travel axis: the distance of its centre behind the clicked rail, and
     * half its length. Carts are laid nose-to-tail. Used by both
     * {@link #blockedByTrain} and {@link #placeAll}.
     */
    private static List<double[]> cartSpans(ServerLevel level, List<CompoundTag> structures) {
        List<double[]> spans = new ArrayList<>(structures.size());
        double offset = 0.0;
        double prevHalf = 0.0;
        for (CompoundTag structure : structures) {
            double half = length(level, structure) / 2.0;
            // Each centre sits one half behind the previous centre plus its own half. Example:
            // carts 10 and 6 long give spans {5, 5} and {13, 3}, so the second occupies 10..16
            // behind the clicked rail.
            offset += spans.isEmpty() ? half : prevHalf + half;
            prevHalf = half;
            spans.add(new double[] { offset, half });
        }
        return spans;
    }

    /** True if ANY cart's footprint is blocked by another train. */
    private static boolean anyCartBlocked(ServerLevel level, List<double[]> spans,
            RailHead head, Vec3 look) {
        for (double[] cart : spans) {
            PlacementClearance.Span span = PlacementClearance.between(
                    railPoint(SableTrainSpawner.locationBack(head.location(), head.upNormal(),
                            look, cart[0] - cart[1], true)),
                    railPoint(SableTrainSpawner.locationBack(head.location(), head.upNormal(),
                            look, cart[0] + cart[1], true)));
            // A cart whose span endpoints cannot be resolved on the rail is skipped rather than
            // treated as blocked. Running out of track is reported later, by placeAll.
            if (span == null) {
                continue;
            }
            // An empty exclusion set, so any train found in the span counts as a blocker.
            if (PlacementClearance.blocker(level, span, Set.of()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when ANY cart of the stored rake would land on a rail another
     * {@link SableTrain} occupies - using the same per-cart spans
     * {@link #placeAll} places along.
     * <p>
     * Returns false when the clicked rail cannot be resolved; {@link #placeAll}
     * refuses that case with a message.
     */
    public static boolean blockedByTrain(ServerLevel level, List<CompoundTag> structures,
            RailPick pick, Vec3 look) {
        RailHead head = railHeadAt(level, pick, look);
        // An unresolvable rail reports not blocked, so this method alone cannot refuse that case.
        return head != null && anyCartBlocked(level, cartSpans(level, structures), head, look);
    }

    /**
     * Place a whole rake - every cart at once, walking back along the track from
     * the clicked rail by each cart's span. Returns the first train or the first
     * failure; fail-soft, so a partial rake keeps what landed.
     * <p>
     * The whole rake is refused up front when it would land on another train.
     */
    public static Placement placeAll(ServerLevel level, List<CompoundTag> structures,
            RailPick pick, Vec3 look, UUID owner, @Nullable String name) {
        if (!(level.getBlockState(pick.pos()).getBlock() instanceof ITrackBlock)) {
            return Placement.failed("that is not a track block");
        }
        RailHead head = railHeadAt(level, pick, look);
        // Also null when the track has no graph location at the pick; the non-track case was
        // already refused above.
        if (head == null) {
            return Placement.failed("no track graph here, is this rail connected to anything");
        }
        List<double[]> spans = cartSpans(level, structures);
        // The whole rake is checked before anything is placed, so a blocked rake leaves no partial
        // cars behind.
        if (anyCartBlocked(level, spans, head, look)) {
            return Placement.failed(TRAIN_IN_THE_WAY);
        }

        Placement first = null;
        for (int i = 0; i < structures.size(); i++) {
            // Each cart is seated at its centre offset from cartSpans, the same offset the
            // clearance check used.
            TrackGraphLocation back = SableTrainSpawner.locationBack(
                    head.location(), head.upNormal(), look, spans.get(i)[0], true);
            // A null location or point means the walk back ran off the end of the track.
            Vec3 point = back == null ? null : railPoint(back);
            if (point == null) {
                // The rake has run out of track behind the clicked rail; keep
                // what already landed.
                return first != null ? first
                        : Placement.failed("not enough track to place the whole train");
            }
            Placement placed = place(level, structures.get(i), back, point,
                    head.upNormal(), look, owner, name);
            if (!placed.success()) {
                // fail-soft: keep whatever already landed
                return first != null ? first : placed;
            }
            if (first == null) {
                first = placed;
            }
        }
        // Only reached with first still null when the structure list is empty.
        return first == null ? Placement.failed("nothing stored in that relocator") : first;
    }

    /** The world position of a resolved graph location, or null when there is none. */
    @Nullable
    private static Vec3 railPoint(@Nullable TrackGraphLocation loc) {
        if (loc == null) {
            return null;
        }
        TravellingPoint point = RailFollower.pointAt(loc);
        return point == null ? null : point.getPosition(loc.graph);
    }

    /**
     * Total length of a stored rake along the rail, computed by
     * {@link TrainLength#rake} from each cart's
     * {@link #length(ServerLevel, CompoundTag)}.
     */
    public static double consistLength(ServerLevel level, List<CompoundTag> structures) {
        List<Double> lengths = new ArrayList<>();
        for (CompoundTag structure : structures) {
            lengths.add(length(level, structure));
        }
        return TrainLength.rake(lengths);
    }

    /** Physical nose-to-tail length of a stored cart - used to space a rake's carts. */
    public static double length(ServerLevel level, CompoundTag structureTag) {
        StructureTemplate template = new StructureTemplate();
        template.load(level.holderLookup(Registries.BLOCK), structureTag);
        Vec3i size = template.getSize();

        // Measure around the bogeys' midpoint: the cart needs twice the distance
        // from that midpoint to its farther edge, and at least the bogey spacing.
        // Without bogeys, fall back to the larger horizontal size.
        List<StructureTemplate.StructureBlockInfo> footprint = new ArrayList<>();
        // Default settings read the unrotated template, so the measured length does not depend on
        // the placement rotation.
        footprint.addAll(template.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                AllBlocks.SMALL_BOGEY.get()));
        footprint.addAll(template.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                AllBlocks.LARGE_BOGEY.get()));
        if (footprint.isEmpty()) {
            // With no bogeys there is no midpoint, so the larger horizontal side stands in for the
            // length.
            return Math.max(size.getX(), size.getZ());
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (StructureTemplate.StructureBlockInfo info : footprint) {
            minX = Math.min(minX, info.pos().getX());
            maxX = Math.max(maxX, info.pos().getX());
            minZ = Math.min(minZ, info.pos().getZ());
            maxZ = Math.max(maxZ, info.pos().getZ());
        }
        // The axis with the wider bogey spread is the travel axis. On a tie, such as a single
        // bogey, the larger template side decides.
        boolean alongX = (maxX - minX) != (maxZ - minZ) ? (maxX - minX) > (maxZ - minZ)
                : size.getX() >= size.getZ();
        double mid = alongX ? (minX + maxX) / 2.0 + 0.5 : (minZ + maxZ) / 2.0 + 0.5;
        int extent = alongX ? size.getX() : size.getZ();
        // Floored at 1 so a cart with a single bogey still spans at least one block.
        double spacing = Math.max(1.0, alongX ? (maxX - minX) : (maxZ - minZ));
        // Worked example: bogeys at x=1 and x=6 in a template 9 wide give mid = 4.0 (the +0.5
        // centres on the cell), farther edge 9 - 4 = 5, so the length is max(5, 2 * 5) = 10.
        return Math.max(spacing, 2.0 * Math.max(mid, extent - mid));
    }

    /** The rotation that swings {@code front} to lie along the horizontal {@code look}. */
    private static Rotation rotationFor(Vec3 look, Direction front) {
        // Only the horizontal part of the look counts; Y is zeroed before the nearest direction is
        // picked.
        Direction target = Direction.getNearest(look.x, 0, look.z);
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(front) == target) {
                return rotation;
            }
        }
        // Reached only when no quarter turn maps front onto target, and the cart is then placed
        // unrotated.
        return Rotation.NONE;
    }

    /**
     * The cart's horizontal nose, read off its bearing axles
     * ({@link BearingAxleBlock#front}). {@link Direction#SOUTH} is the fallback
     * for a cart with no horizontal axle.
     */
    private static Direction cartFront(StructureTemplate template) {
        List<StructureTemplate.StructureBlockInfo> axles = template.filterBlocks(
                BlockPos.ZERO, new StructurePlaceSettings(),
                LoconauticsRegistries.BEARING_AXLE.get());
        for (StructureTemplate.StructureBlockInfo info : axles) {
            Direction front = BearingAxleBlock.front(info.state());
            if (front.getAxis().isHorizontal()) {
                return front;
            }
        }
        return Direction.SOUTH;
    }

    /**
     * The lowest bogey block in a cart, in placed local space, or null when the
     * cart has no bogey. Anchoring on it puts the bogeys on the rail.
     */
    @Nullable
    private static BlockPos bogeyAnchor(StructureTemplate template, StructurePlaceSettings settings) {
        List<StructureTemplate.StructureBlockInfo> found = new ArrayList<>();
        found.addAll(template.filterBlocks(BlockPos.ZERO, settings, AllBlocks.SMALL_BOGEY.get()));
        found.addAll(template.filterBlocks(BlockPos.ZERO, settings, AllBlocks.LARGE_BOGEY.get()));
        BlockPos best = null;
        for (StructureTemplate.StructureBlockInfo info : found) {
            // The strict < keeps the first bogey found among equally low ones, and small bogeys
            // are listed before large ones.
            if (best == null || info.pos().getY() < best.getY()) {
                best = info.pos();
            }
        }
        return best;
    }

    /**
     * Give the placed frequency-bearing blocks fresh frequencies: one random pair
     * each for left, right, speed and direction, shared by every block of the
     * cart - bearing axles take left/right, analog controllers all four,
     * transmissions speed/direction.
     */
    public static void randomizeFrequencies(ServerLevel level, StructureTemplate template,
            StructurePlaceSettings settings, BlockPos origin) {
        // Drawn once per call, so every block in this cart shares the same pairs, and each cart of
        // a rake gets its own.
        ItemStack[] left = randomPair(level);
        ItemStack[] right = randomPair(level);
        ItemStack[] speed = randomPair(level);
        ItemStack[] direction = randomPair(level);
        forEachPlacedCell(template, settings, origin, cell -> {
            BlockEntity be = level.getBlockEntity(cell);
            if (be instanceof BearingAxleBlockEntity axle) {
                axle.setLeftFrequency(left[0], left[1]);
                axle.setRightFrequency(right[0], right[1]);
            } else if (be instanceof AnalogControllerBlockEntity controller) {
                controller.setFrequency(speed[0], speed[1]);
                controller.setBackwardFrequency(direction[0], direction[1]);
                controller.setLeftFrequency(left[0], left[1]);
                controller.setRightFrequency(right[0], right[1]);
            } else if (be instanceof TransmissionBlockEntity transmission) {
                transmission.setSpeedFrequency(speed[0], speed[1]);
                transmission.setDirectionFrequency(direction[0], direction[1]);
            }
            return true;
        });
    }

    /**
     * Walk every world cell a template will occupy once placed at {@code origin}
     * under {@code settings}, stopping as soon as {@code visitor} returns false.
     * X and Z follow the rotated footprint; Y runs {@code [0, size)}.
     *
     * @return true when the walk completed without the visitor stopping it.
     */
    private static boolean forEachPlacedCell(StructureTemplate template,
            StructurePlaceSettings settings, BlockPos origin, Predicate<BlockPos> visitor) {
        Vec3i size = template.getSize();
        // The rotated far corner can have negative X or Z, so each loop runs between 0 and that
        // corner whichever sign it has. Example: a 3x5 footprint turned 90° clockwise has its far
        // corner at x=-4, z=2. Y is never rotated.
        BlockPos far = StructureTemplate.calculateRelativePosition(settings,
                new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Math.min(0, far.getX()); x <= Math.max(0, far.getX()); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = Math.min(0, far.getZ()); z <= Math.max(0, far.getZ()); z++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!visitor.test(cursor)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static ItemStack[] randomPair(ServerLevel level) {
        return new ItemStack[] { randomFrequency(level), randomFrequency(level) };
    }

    /** One random registered item, drawn from the level's RandomSource. Empty when
     *  the registry is. */
    private static ItemStack randomFrequency(ServerLevel level) {
        return BuiltInRegistries.ITEM.getRandom(level.getRandom())
                .map(holder -> new ItemStack(holder))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * True if every world cell the template will place into is replaceable.
     * Bails on the first occupied cell.
     */
    private static boolean roomToPlace(ServerLevel level, StructureTemplate template,
            StructurePlaceSettings settings, BlockPos origin) {
        return forEachPlacedCell(template, settings, origin,
                cell -> level.getBlockState(cell).canBeReplaced());
    }
}
