/*
 * Snapshots a host frame's identity, dimension, chunk rectangle and pose, and moves it through a
 * network buffer. Read must consume fields in exactly the order write emits them (UUID, dimension,
 * four chunk ints, then position, orientation, rotation point and scale as doubles), or every
 * later field is misread.
 */
package com.rallarel.loconautics.common.sable;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A host's {@link Pose3d} together with its dimension and the chunk rectangle
 * it covers, writable to and readable from a network buffer.
 */
public record FramePose(UUID host, net.minecraft.resources.ResourceLocation dimension,
		int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ, Pose3d pose) {

	/** Snapshot a frame, copying its pose. */
	public static FramePose of(TrackHostFrames.Frame f) {
		// The dimension key is reduced to its ResourceLocation so it can be written to the buffer.
		return new FramePose(f.host(), f.dimension().location(),
				f.minChunkX(), f.minChunkZ(), f.maxChunkX(), f.maxChunkZ(), new Pose3d(f.pose()));
	}

	/**
	 * The payload is a UUID, a resource location, four ints and thirteen doubles: 3 position, 4
	 * orientation, 3 rotation point and 3 scale.
	 */
	public void write(FriendlyByteBuf buf) {
		buf.writeUUID(host);
		buf.writeResourceLocation(dimension);
		buf.writeInt(minChunkX);
		buf.writeInt(minChunkZ);
		buf.writeInt(maxChunkX);
		buf.writeInt(maxChunkZ);
		writeVector(buf, pose.position());
		Quaterniond o = pose.orientation();
		buf.writeDouble(o.x);
		buf.writeDouble(o.y);
		buf.writeDouble(o.z);
		buf.writeDouble(o.w);
		writeVector(buf, pose.rotationPoint());
		writeVector(buf, pose.scale());
	}

	public static FramePose read(FriendlyByteBuf buf) {
		UUID host = buf.readUUID();
		var dim = buf.readResourceLocation();
		int minCx = buf.readInt();
		int minCz = buf.readInt();
		int maxCx = buf.readInt();
		int maxCz = buf.readInt();
		Vector3d pos = readVector(buf);
		// Java evaluates arguments left to right, so the four reads yield x, y, z, w in the order
		// write emitted them.
		Quaterniond orientation = new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
		Vector3d rotationPoint = readVector(buf);
		Vector3d scale = readVector(buf);
		return new FramePose(host, dim, minCx, minCz, maxCx, maxCz,
				new Pose3d(pos, orientation, rotationPoint, scale));
	}

	private static void writeVector(FriendlyByteBuf buf, Vector3dc v) {
		buf.writeDouble(v.x());
		buf.writeDouble(v.y());
		buf.writeDouble(v.z());
	}

	private static Vector3d readVector(FriendlyByteBuf buf) {
		return new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}
}
