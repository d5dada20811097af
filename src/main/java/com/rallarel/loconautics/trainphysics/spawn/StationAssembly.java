package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.mixin.sable.station.StationBlockEntityAccessor;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.StationLastStyle;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Station-driven train assembly on Sable.
 *
 * <p>Rebuilds the consist attached to a station in assembly mode as a range of
 * <b>fully independent</b> Sable sub-levels. The bogeys are read off the
 * station's own assembly area by scanning the assembly row.
 *
 * <p>Every car is inserted into {@link SableTrainRegistry} and persisted at
 * assembly, but left <b>idle</b>: each carriage's commanded speed is zeroed and
 * it is parked at the station.
 */
public final class StationAssembly {

	// Scan region around the station's assembly area for glue + orphan bogeys.
	static final int SCAN_WIDTH = 8;
	static final int SCAN_HEIGHT = 24;
	// Rows below the bogey line included in the scan region.
	static final int SCAN_DEPTH = 3;

	/**
	 * Assembles the train(s) attached to the station the player is at. Each bogey
	 * on the assembly line seeds its own connected set of blocks (its carriage)
	 * and each carriage becomes an independent Sable train.
	 */
	public static void assembleFromStation(ServerPlayer player, BlockPos stationPos) {
		ServerLevel level = player.serverLevel();
		if (!(level.getBlockEntity(stationPos) instanceof StationBlockEntity station)) return;
		StationBlockEntityAccessor acc = (StationBlockEntityAccessor) station;

		if (!LoconauticsConfig.ENABLE_SABLE_TRAINS.get()) {
			fail(acc, "disabled", -1);
			return;
		}
		// The assembly info is refreshed first, so the direction and bogey count reflect the
		// current track.
		station.refreshAssemblyInfo();
		net.minecraft.core.Direction dir = station.getAssemblyDirection();
		if (dir == null) {
			// No assembly direction: the station has no usable track.
			fail(acc, "no_track", -1);
			return;
		}

		// No area means the station has no registered assembly area to read bogeys from.
		var area = StationBlockEntity.assemblyAreas.get(level).get(stationPos);
		if (area == null || acc.loconautics$getBogeyCount() == 0) {
			fail(acc, "no_bogeys", -1);
			return;
		}

		Vec3 railDir = Vec3.atLowerCornerOf(dir.getNormal());
		BlockPos stationTrack = station.edgePoint.getGlobalPosition();
		// The bogey line is the row directly above the station's track block.
		int bogeyY = stationTrack.getY() + 1;
		// AABB maxima are exclusive, hence the +1. For example, an area spanning x 0..10 scans x
		// -8 to 19, and y covers rows bogeyY-3 through bogeyY+24.
		AABB scan = new AABB(area.minX() - SCAN_WIDTH, bogeyY - SCAN_DEPTH, area.minZ() - SCAN_WIDTH,
				area.maxX() + 1 + SCAN_WIDTH, bogeyY + SCAN_HEIGHT + 1, area.maxZ() + 1 + SCAN_WIDTH);

		// One seed per bogey on the assembly line, front car first.
		List<BlockPos> bogeys = bogeysOnAssemblyLine(level, area, bogeyY);
		if (bogeys.isEmpty()) {
			fail(acc, "no_bogeys", -1);
			return;
		}
		// The bogey nearest the station along railDir sorts first and seeds the front car. For
		// example, with railDir (1,0,0) and bogeys 2 and 7 blocks past the station track, the
		// projections are 2 and 7, so the first of those comes first.
		bogeys.sort(Comparator.comparingDouble(
				b -> (b.getX() - stationTrack.getX()) * railDir.x + (b.getZ() - stationTrack.getZ()) * railDir.z));
		BlockPos frontBogey = bogeys.get(0);

		List<AABB> honeyGlue = collectHoneyGlue(level, scan);
		Set<BlockPos> claimed = new HashSet<>();
		List<Set<BlockPos>> carriages = new ArrayList<>();
		for (BlockPos bogey : bogeys) {
			if (claimed.contains(bogey)) continue;
			Set<BlockPos> cluster = floodFillCarriage(level, bogey, scan, claimed, honeyGlue);
			// Claimed blocks accumulate in bogey order, so a block reachable from two bogeys goes
			// to the car nearer the front. A bogey already swept into an earlier car is skipped
			// above instead of seeding a second car.
			claimed.addAll(cluster);
			carriages.add(cluster);
		}

		// Absorb bogeyless articulated carriage fronts into the carriage they
		// belong to; the flood-fill stops at the hinge and never reaches them.
		ArticulationLinks.absorbBogeylessFronts(level, carriages, claimed, scan, honeyGlue);

		// The front bogey must belong to one of the carriages.
		Set<BlockPos> frontCarriage = carriageContaining(carriages, frontBogey);
		if (frontCarriage == null) {
			failNothingAttached(acc, 1);
			return;
		}
		// Front-to-back order.
		carriages.sort(Comparator.comparingDouble(c -> projectionAlong(c, stationTrack, railDir)));

		int maxBogeys = LoconauticsConfig.MAX_BOGEYS_PER_CARRIAGE.get();
		for (int i = 0; i < carriages.size(); i++) {
			if (countBogeysIn(level, carriages.get(i)) > maxBogeys) {
				acc.loconautics$exception(new AssemblyException(Component
						.translatable("loconautics.station.sabletrain.too_many_bogeys", maxBogeys)), i + 1);
				return;
			}
		}

		// Each carriage must be over actual track. Checked for ALL carriages
		// BEFORE any is assembled so a failure never strands a train built
		// from the cars ahead.
		for (int i = 0; i < carriages.size(); i++) {
			Set<BlockPos> cluster = carriages.get(i);
			if (!SableTrainSpawner.hasRail(level, cluster, boundsOf(cluster), railDir,
					frontmostBlock(cluster, stationTrack, railDir))) {
				acc.loconautics$exception(new AssemblyException(
						Component.translatable("loconautics.station.sabletrain.no_rail")), i + 1);
				return;
			}
		}

		// Find the articulation hinges BEFORE anything moves; joins are wired
		// once every carriage's sub-level exists.
		List<ArticulationLinks.Hinge> hinges = ArticulationLinks.collect(level, carriages);
		// Keys are the very set instances held in carriages and are compared by reference, not by
		// content.
		Map<Set<BlockPos>, ArticulationLinks.BuiltCar> builtCars = new IdentityHashMap<>();

		Set<BlockPos> assembled = new HashSet<>();
		// Name from the station's last disassembled train, or a default name.
		String baseName = station.lastDisassembledTrainName != null
				? station.lastDisassembledTrainName.getString() : SableTrainSpawner.defaultTrainName();
		// The name is cleared before any car is seated, so it is lost even if none gets built
		// below.
		station.lastDisassembledTrainName = null;
		// The last disassembled train's map colour + icon carry onto the
		// assembled train; they are consumed either way.
		int mapColor = station.lastDisassembledMapColorIndex;
		String icon = ((StationLastStyle) station).loconautics$getLastIcon();
		station.lastDisassembledMapColorIndex = 0;
		((StationLastStyle) station).loconautics$setLastIcon("");
		int built = 0;
		boolean blockBreakers = false;
		// Every car is parked at this station.
		GlobalStation parkedAt = station.getStation();
		for (Set<BlockPos> cluster : carriages) {
			BoundingBox3i bounds = boundsOf(cluster);
			BlockPos anchor = frontmostBlock(cluster, stationTrack, railDir);
			blockBreakers |= containsBlockBreakers(level, cluster);
			SableTrain.Car car = SableTrainSpawner.seatCar(level, cluster, bounds, railDir, anchor);
			// A car that cannot be seated is left in the world and gets no entry in builtCars. The
			// remaining cars are still built.
			if (car == null) {
				LoconauticsConstants.LOGGER.warn(
						"[sabletrain] station assembly: a carriage could not be seated (no rail/graph?), skipped");
				continue;
			}
			java.util.UUID id = java.util.UUID.randomUUID();
			SableTrain train = new SableTrain(id, level, car, false);
			train.setOwner(player == null ? null : player.getUUID());
			train.setTargetSpeed(0.0);
			train.setMapColorIndex(mapColor);
			train.setIconType(icon);
			train.setAtStation(parkedAt);
			train.setCurrentStation(parkedAt);
			// The car starts stopped at the station.
			train.setStationState(SableTrain.StationState.STOPPED);
			SableTrainRegistry.register(train);
			SableTrainSpawner.nameCar(level, car, baseName);
			SubLevelSplitWatcher.ensureObserver(level);
			// After the loop, this holds the id of the last car built.
			SableTrainSpawner.lastTrainId = id;
			SableTrainPersistence.persist(train);
			SableTrainSyncPacket.broadcast(train);
			assembled.addAll(cluster);
			builtCars.put(cluster, new ArticulationLinks.BuiltCar(car, anchor));
			built++;
		}
		// Reached when every carriage failed to seat. No train exists, and the station stays in
		// assembly mode.
		if (built == 0) {
			fail(acc, "no_bogeys", -1);
			return;
		}

		// Joins are wired only after every car's sub-level exists, so both sides of each hinge can
		// be looked up.
		ArticulationLinks.linkAll(level, hinges, builtCars);

		// Success: clear the error, then switch assembly mode off.
		acc.loconautics$exception(null, -1);
		station.exitAssemblyMode();
		TrainAdvancements.assembled(player, built, blockBreakers);
		LoconauticsConstants.LOGGER.info("[sabletrain] station at {} assembled {} independent Sable car(s) (idle)",
				stationPos, built);
	}

	/**
	 * Whether an assembled carriage carries block-breaking or harvesting
	 * movement behaviours.
	 */
	private static boolean containsBlockBreakers(ServerLevel level, Set<BlockPos> cluster) {
		for (BlockPos pos : cluster) {
			// An unregistered block yields no behaviour, and the instanceof tests are then false.
			MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(level.getBlockState(pos));
			if (behaviour instanceof BlockBreakingMovementBehaviour
					|| behaviour instanceof HarvesterMovementBehaviour)
				return true;
		}
		return false;
	}

	// ── helpers ────────────────────────────────────────────────────────────────

	static void fail(StationBlockEntityAccessor acc, String key, int carriage) {
		// A carriage value of -1 means the error is not tied to any car. Otherwise it is a 1-based
		// car number.
		acc.loconautics$exception(new AssemblyException(Component.translatable("loconautics.station.sabletrain." + key)),
				carriage);
	}

	/** Create's {@code nothing_attached} error for the given bogey number. */
	static void failNothingAttached(StationBlockEntityAccessor acc, int bogeyNumber) {
		acc.loconautics$exception(new AssemblyException(
				CreateLang.translateDirect("train_assembly.nothing_attached", bogeyNumber)), -1);
	}

	/** The seeded carriage containing {@code pos}, or null. */
	static Set<BlockPos> carriageContaining(List<Set<BlockPos>> carriages, BlockPos pos) {
		for (Set<BlockPos> carriage : carriages)
			if (carriage.contains(pos)) return carriage;
		return null;
	}

	/**
	 * Bogeys in the assembly area, found by inspecting the row rather than by a
	 * ray: either on the bogey line ({@code bogeyY}) or two rows below it.
	 */
	static List<BlockPos> bogeysOnAssemblyLine(ServerLevel level, BoundingBox area, int bogeyY) {
		List<BlockPos> out = new ArrayList<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = area.minX(); x <= area.maxX(); x++) {
			for (int z = area.minZ(); z <= area.maxZ(); z++) {
				// The upper row wins, so a column with bogeys at both heights yields only the one
				// on bogeyY. The else branch adds the lower position, since pos was last set
				// there.
				if (level.getBlockState(pos.set(x, bogeyY, z)).getBlock() instanceof AbstractBogeyBlock)
					out.add(pos.immutable());
				else if (level.getBlockState(pos.set(x, bogeyY - 2, z)).getBlock() instanceof AbstractBogeyBlock)
					out.add(pos.immutable());
			}
		}
		return out;
	}

	// ── carriage flood-fill ────────────────────────────────────────────────────

	/**
	 * Honey-glue boxes in the scan region. With Simulated absent there is none
	 * and the whole step is a no-op.
	 */
	static List<AABB> collectHoneyGlue(ServerLevel level, AABB scan) {
		try {
			return honeyGlueBoxes(level, scan);
		} catch (NoClassDefFoundError ignored) {
			// Simulated absent (the classes aren't on the classpath) — no honey
			// glue to consider.
			return List.of();
		}
	}

	/**
	 * The HoneyGlueEntity reference is kept in its own method, so a missing class surfaces as
	 * NoClassDefFoundError inside the caller's try.
	 */
	private static List<AABB> honeyGlueBoxes(ServerLevel level, AABB scan) {
		List<AABB> out = new ArrayList<>();
		for (HoneyGlueEntity g : level.getEntitiesOfClass(HoneyGlueEntity.class, scan))
			out.add(g.getBoundingBox());
		return out;
	}

	/** Are the centres of two adjacent blocks both inside one honey-glue box? */
	static boolean honeyGlued(List<AABB> honeyGlue, BlockPos pos, BlockPos next) {
		Vec3 a = Vec3.atCenterOf(pos);
		Vec3 b = Vec3.atCenterOf(next);
		for (AABB box : honeyGlue)
			if (box.contains(a) && box.contains(b)) return true;
		return false;
	}

	/**
	 * Flood-fill of the blocks structurally attached to one bogey, bounded by the
	 * scan region. Stops at track, articulation hinges and already claimed blocks.
	 */
	static Set<BlockPos> floodFillCarriage(ServerLevel level, BlockPos start, AABB scan,
			Set<BlockPos> claimed, List<AABB> honeyGlue) {
		Set<BlockPos> visited = new HashSet<>();
		Deque<BlockPos> frontier = new ArrayDeque<>();
		visited.add(start);
		frontier.add(start);
		while (!frontier.isEmpty()) {
			BlockPos pos = frontier.poll();
			BlockState state = level.getBlockState(pos);
			for (net.minecraft.core.Direction offset : net.minecraft.core.Direction.values()) {
				BlockPos next = pos.relative(offset);
				// Claimed blocks belong to an earlier car and never join a second one.
				if (visited.contains(next) || claimed.contains(next)) continue;
				// Only neighbours whose centre lies inside the scan box are visited, which bounds
				// the fill.
				if (!scan.contains(Vec3.atCenterOf(next))) continue;
				BlockState nextState = level.getBlockState(next);
				// Track is never captured into a carriage.
				if (nextState.isAir() || nextState.getBlock() instanceof ITrackBlock) continue;
				if (!BlockMovementChecks.isMovementNecessary(nextState, level, next)) continue;
				// An articulation hinge separates two carriages.
				if (ArticulationLinks.isHinge(state, nextState, offset)) continue;
				if (!isStructurallyAttached(level, pos, state, next, nextState, offset, honeyGlue)) continue;
				visited.add(next);
				frontier.add(next);
			}
		}
		return visited;
	}

	/**
	 * Whether {@code next} is attached to {@code pos}: honey glue, a bogey sticky
	 * surface, super glue, block attachment, or mutual stickiness of supportive,
	 * non-push-only blocks. Brittle blocks only join through the first four.
	 */
	static boolean isStructurallyAttached(ServerLevel level, BlockPos pos, BlockState state, BlockPos next,
			BlockState nextState, net.minecraft.core.Direction offset, List<AABB> honeyGlue) {
		// The glue and attachment checks run before the brittle test, so a brittle block can still
		// join through them.
		if (honeyGlued(honeyGlue, pos, next)) return true;
		if (state.getBlock() instanceof AbstractBogeyBlock<?> bogey
				&& bogey.getStickySurfaces(level, pos, state).contains(offset))
			return true;
		if (SuperGlueEntity.isGlued(level, pos, offset, null)) return true;
		if (BlockMovementChecks.isBlockAttachedTowards(nextState, level, next, offset.getOpposite()))
			return true;
		if (BlockMovementChecks.isBrittle(nextState)) return false;
		// Stickiness must hold in both directions.
		if (!state.canStickTo(nextState) || !nextState.canStickTo(state)) return false;
		if (state.getPistonPushReaction() == net.minecraft.world.level.material.PushReaction.PUSH_ONLY
				|| nextState.getPistonPushReaction() == net.minecraft.world.level.material.PushReaction.PUSH_ONLY)
			return false;
		// Both faces across the shared side must be supportive.
		return !BlockMovementChecks.isNotSupportive(state, offset)
				&& !BlockMovementChecks.isNotSupportive(nextState, offset.getOpposite());
	}

	/**
	 * Move the {@link SuperGlueEntity}s (and honey glue, when present) sitting on
	 * an assembled cluster from world space into the new sub-level's plot, by
	 * translation. Only glues spanning 2+ of this cluster's blocks move.
	 */
	static void moveGlueIntoSubLevel(ServerLevel level, Set<BlockPos> blocks,
			BoundingBox3i bounds, ServerSubLevel sub, BlockPos anchor) {
		// Offset from world space into the plot: plotCenter - anchor.
		Vec3 shift = Vec3.atLowerCornerOf(sub.getPlot().getCenterBlock().subtract(anchor));
		AABB scan = bounds.toAABB().inflate(1.0);
		for (SuperGlueEntity g : level.getEntitiesOfClass(SuperGlueEntity.class, scan)) {
			// Replace the glue with a fresh entity at the shifted box.
			if (assembledBlocksInside(g.getBoundingBox(), blocks) >= 2) {
				AABB box = g.getBoundingBox().move(shift);
				// The old entity is removed and a new one is spawned at the shifted box, rather
				// than the existing entity being moved.
				g.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
				level.addFreshEntity(new SuperGlueEntity(level, box));
			}
		}
		try {
			moveHoneyGlueIntoSubLevel(level, blocks, scan, shift);
		} catch (NoClassDefFoundError ignored) {
			// Simulated absent — no honey-glue entities to move.
		}
	}

	static void moveHoneyGlueIntoSubLevel(ServerLevel level, Set<BlockPos> blocks, AABB scan, Vec3 shift) {
		for (HoneyGlueEntity g : level.getEntitiesOfClass(HoneyGlueEntity.class, scan)) {
			if (assembledBlocksInside(g.getBoundingBox(), blocks) >= 2) {
				// Re-create the glue at the shifted box and sync its bounds.
				AABB box = g.getBoundingBox().move(shift);
				g.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
				HoneyGlueEntity moved = new HoneyGlueEntity(level, box);
				level.addFreshEntity(moved);
				// The bounds are set only after the entity is added to the level, so the sync
				// reaches clients.
				moved.setBoundsAndSync(box);
			}
		}
	}

	static int assembledBlocksInside(AABB box, Set<BlockPos> blocks) {
		int n = 0;
		for (BlockPos p : blocks) {
			// Counting stops at 2 because callers only test for at least two blocks, so the result
			// never exceeds 2.
			if (box.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) && ++n >= 2) return n;
		}
		return n;
	}

	// ── carriage classification & frame ────────────────────────────────────────

	static int countMatching(ServerLevel level, Set<BlockPos> cluster, java.util.function.Predicate<net.minecraft.world.level.block.Block> test) {
		int count = 0;
		for (BlockPos p : cluster)
			if (test.test(level.getBlockState(p).getBlock())) count++;
		return count;
	}

	static int countBogeysIn(ServerLevel level, Set<BlockPos> cluster) {
		return countMatching(level, cluster, b -> b instanceof AbstractBogeyBlock);
	}

	static double projectionAlong(Set<BlockPos> cluster, BlockPos station, Vec3 railDir) {
		double sum = 0;
		for (BlockPos p : cluster)
			sum += (p.getX() - station.getX()) * railDir.x + (p.getZ() - station.getZ()) * railDir.z;
		// A carriage from the fill always contains its seed bogey, so the size here is at least 1.
		return sum / cluster.size();
	}

	/** The carriage's block most-forward along the rail — its capture anchor. */
	static BlockPos frontmostBlock(Set<BlockPos> cluster, BlockPos station, Vec3 railDir) {
		// The smallest projection counts as frontmost, matching the bogey sort order.
		return cluster.stream()
				.min(Comparator.comparingDouble(p ->
						(p.getX() - station.getX()) * railDir.x + (p.getZ() - station.getZ()) * railDir.z))
				.orElseGet(() -> cluster.iterator().next());
	}

	static BoundingBox3i boundsOf(Set<BlockPos> cluster) {
		// Both corners are inclusive block coordinates.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (BlockPos p : cluster) {
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			minZ = Math.min(minZ, p.getZ());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
			maxZ = Math.max(maxZ, p.getZ());
		}
		return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
	}

	private StationAssembly() {}
}
