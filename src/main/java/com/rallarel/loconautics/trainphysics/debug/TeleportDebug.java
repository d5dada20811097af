package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.teleport.TrainTeleporter;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.command.SubLevelArgumentType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class TeleportDebug {

	private TeleportDebug() {}

	public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
		root.then(Commands.literal("teleport")
			.then(Commands.argument("targets", SubLevelArgumentType.subLevels())
				.then(Commands.literal("rail")
					.executes(TeleportDebug::toRail))
				// where to drop it. the dimension and the facing are optional, the source's
				// dimension and the body's own heading are kept when they are left off
				.then(Commands.argument("destination", Vec3Argument.vec3(false))
					.executes(ctx -> drop(ctx, null, null))
					.then(Commands.argument("angle", RotationArgument.rotation())
						.executes(ctx -> drop(ctx, null, RotationArgument.getRotation(ctx, "angle"))))
					.then(Commands.argument("dimension", DimensionArgument.dimension())
						.executes(ctx -> drop(ctx, DimensionArgument.getDimension(ctx, "dimension"), null))
						.then(Commands.argument("angle", RotationArgument.rotation())
							.executes(ctx -> drop(ctx, DimensionArgument.getDimension(ctx, "dimension"),
								RotationArgument.getRotation(ctx, "angle"))))))));
	}

	/**
	 * Drops each target at the given point, in the given dimension or else the source's own.
	 * <p>
	 * <b>Uses yaw only.</b> Without an angle the body's current yaw is kept.
	 */
	private static int drop(CommandContext<CommandSourceStack> ctx,
							@Nullable ServerLevel dimension,
							@Nullable Coordinates angle) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		Vec3 position = Vec3Argument.getVec3(ctx, "destination");
		ServerLevel destLevel = dimension == null ? source.getLevel() : dimension;

		int moved = 0;
		for (Target target : targets(ctx)) {
			// A body removed since the arguments were parsed is reported and skipped, not counted.
			if (target.sub().isRemoved()) {
				trace(source, "body " + shortId(target.sub().getUniqueId()) + " is no longer live");
				continue;
			}
			// the body's own heading unless an angle was given
			double yaw = angle == null ? SubLevelData.yawDeg(target.sub()) : angle.getRotation(source).y;
			if (target.train() == null) {
				moved += dropBody(source, target.sub(), destLevel, position, yaw);
			} else {
				TrainTeleporter.Result result = TrainTeleporter.teleport(target.train(), destLevel, position, yaw, l -> trace(source, l));
				moved += report(source, target.train(), result);
			}
		}
		return moved;
	}

	/**
	 * Moves a body that is not a train, raised by its base offset and turned to the yaw.
	 */
	private static int dropBody(CommandSourceStack source, ServerSubLevel sub, ServerLevel destLevel, Vec3 position, double yaw) {
		// The given point is where the base should rest, so the body is raised by its base offset.
		// The turn is about Y only.
		SableTeleportation.Result result = SableTeleportation.teleport(sub, destLevel,
			new Vector3d(position.x, position.y + SableTeleportation.baseOffsetY(sub), position.z),
			new Quaterniond().rotateY(Math.toRadians(yaw)));
		String id = shortId(sub.getUniqueId());
		if (result.ok()) {
			trace(source, "body " + id + " landed in " + destLevel.dimension().location());
			return 1;
		}
		trace(source, "body " + id + " refused: " + result.failure());
		return 0;
	}

	/**
	 * Puts each targeted train on the rail the player is looking at, brought to a stop.
	 */
	private static int toRail(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		// This throws for a non-player source, since the rail seat comes from where the player
		// looks.
		ServerPlayer player = source.getPlayerOrException();
		SableTrainSpawner.RailSeat seat = SableTrainSpawner.lookedAtRailSeat(player);
		if (seat == null) {
			trace(source, "look at a piece of track first");
			return 0;
		}
		int moved = 0;
		for (Target target : targets(ctx)) {
			if (target.train() == null) {
				// a body with no train behind it has no rail state to land on
				trace(source, "body " + shortId(target.sub().getUniqueId()) + " is not a train, it has no rail state");
				continue;
			}
			TrainTeleporter.Result result = TrainTeleporter.teleportToRail(target.train(), player.serverLevel(),
				seat.location(), seat.upNormal(), seat.lookAngle(), l -> trace(source, l));
			// Speeds are cleared only when the move succeeded. A refused move leaves every car's
			// speed as it was.
			if (result.ok()) for (SableTrain car : result.cars()) {
				// every moved car lands at rest
				car.setSpeed(0.0);
				car.setTargetSpeed(0.0);
			}
			moved += report(source, target.train(), result);
		}
		return moved;
	}

	/**
	 * A picked body and the train it belongs to, or no train when the body is not one.
	 * <p>
	 * Picking any car of a train stands for the whole chain, so a chain is only listed once.
	 */
	private record Target(@Nullable SableTrain train, ServerSubLevel sub) {}

	/**
	 * Picking any car stands for its whole chain. A chain is skipped if any of its cars was
	 * already taken, so two picks from one chain move it once. Bodies that are not trains are
	 * never deduplicated.
	 */
	private static List<Target> targets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Set<UUID> seen = new HashSet<>();
		List<Target> out = new ArrayList<>();
		for (ServerSubLevel sub : SubLevelArgumentType.getSubLevels(ctx, "targets")) {
			SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
			if (train == null) {
				out.add(new Target(null, sub));
				continue;
			}
			List<SableTrain> chain = SableTrainSpawner.chainCars(train.level(), train.car().subLevelId());
			boolean known = false;
			for (SableTrain car : chain) known |= seen.contains(car.id());
			// Reading !seen.add(train.id()) also records the picked car before the rest of its
			// chain.
			if (known || !seen.add(train.id())) continue;
			// remember every car of the chain so picking another of them does not move it twice
			for (SableTrain car : chain) seen.add(car.id());
			out.add(new Target(train, sub));
		}
		return out;
	}

	/**
	 * The first eight characters of an id, enough to tell bodies apart in chat.
	 */
	private static String shortId(UUID id) {
		// A UUID string is always 36 characters, so the substring never goes out of range.
		return id.toString().substring(0, 8);
	}

	private static int report(CommandSourceStack source, SableTrain train, TrainTeleporter.Result result) {
		// reported by the train's id rather than the sub-level's
		String id = shortId(train.id());
		if (result.ok()) {
			trace(source, "car " + id + " moved a chain of " + result.moved());
			// Success counts every car in the chain. A refusal counts 0 even when some cars had
			// already moved.
			return result.moved();
		}
		trace(source, "car " + id + " refused: " + result.failure() + ", " + result.moved() + " car(s) had moved");
		return 0;
	}

	/**
	 * Sends a line of feedback to the source, prefixed with [tp].
	 */
	private static void trace(CommandSourceStack source, String line) {
		source.sendSuccess(() -> Component.literal("[tp] " + line), false);
	}
}
