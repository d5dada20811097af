package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.config.DiagnosticsConfig;
import com.rallarel.loconautics.network.packets.debug.DebugLinePacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side helper for drawing coloured debug lines in the world. Sends
 * {@link DebugLinePacket}s to clients within a range, where they render in-world.
 * The client treats each packet as an independent keyed line with a TTL, so a line
 * disappears on its own unless it is refreshed before the TTL runs out.
 *
 * <p>Colour is a 24-bit RGB int ({@code 0xRRGGBB}); {@link #rgb} builds it from 0..1
 * components.
 */
public final class DebugLines
{
	private DebugLines()
	{
	}

	public static final float DEFAULT_WIDTH = 0.125F;
	public static final int DEFAULT_TTL = 20;
	/** Height of a {@link #column}, in blocks. */
	public static final double COLUMN_HEIGHT = 3.0;

	/** Broadcast radius, in blocks. */
	private static final double SEND_RANGE = 128.0;

	public static int rgb(float r, float g, float b)
	{
		// Each component in 0..1 is scaled to 0..255 and truncated. For example, rgb(1, 0.5f, 0)
		// gives 0xFF7F00, because 0.5 * 255 = 127.5 truncates to 127.
		return ((int) (r * 255f) << 16) | ((int) (g * 255f) << 8) | (int) (b * 255f);
	}

	/** Sends a line that lives for {@link #DEFAULT_TTL} ticks; refresh it before then to keep it alive. */
	public static void line(ServerLevel level, String slot, Vec3 start, Vec3 end, int rgb)
	{
		line(level, slot, start, end, rgb, DEFAULT_WIDTH, DEFAULT_TTL);
	}

	/** Same, with an explicit width (block units) and TTL (ticks); sent only while debug output is on. */
	public static void line(
			ServerLevel level,
			String slot,
			Vec3 start,
			Vec3 end,
			int rgb,
			float width,
			int ttl
	)
	{
		// Null arguments, and every line while debug output is off, are dropped without a send.
		// Lines already shown then expire after their TTL.
		if (level == null
				|| slot == null || start == null || end == null
				|| !DiagnosticsConfig.debugOutput()) return;
		// Only players within 128 blocks of the start point receive the line. The end point can
		// lie farther out.
		PacketDistributor.sendToPlayersNear(
				level, null, start.x, start.y, start.z, SEND_RANGE,
				new DebugLinePacket(slot, start, end, rgb, width, ttl)
		);
	}

	/** A vertical column at {@code at}, rising {@link #COLUMN_HEIGHT} blocks. */
	public static void column(ServerLevel level, String slot, Vec3 at, int rgb)
	{
		column(level, slot, at, rgb, DEFAULT_TTL);
	}

	public static void column(ServerLevel level, String slot, Vec3 at, int rgb, int ttl)
	{
		if (at == null) return;
		// The column runs from at up to at plus 3 blocks on Y.
		line(level, slot, at, at.add(0, COLUMN_HEIGHT, 0), rgb, DEFAULT_WIDTH, ttl);
	}

	/**
	 * An arrow {@code from} -> {@code to}: the shaft plus a two-line arrowhead at the tip.
	 * The head lines use their own keys {@code slot:barbA}/{@code slot:barbB}, so one slot
	 * owns the whole arrow: refresh {@code arrow} to keep it alive and {@link #clearArrow}
	 * to remove all three. The head scales with the arrow length; nothing is sent when
	 * {@code from} and {@code to} (nearly) coincide.
	 */
	public static void arrow(
			ServerLevel level,
			String slot,
			Vec3 from,
			Vec3 to,
			int rgb,
			float width,
			int ttl
	)
	{
		if (level == null || slot == null || from == null || to == null) return;
		Vec3 seg = to.subtract(from);
		// A zero-length arrow has no direction to normalise, so nothing is sent.
		if (seg.lengthSqr() < 1.0e-9) return;
		Vec3 dir = seg.normalize();
		// Crossing with the up axis gives a vector perpendicular to the shaft. For a vertical
		// arrow that cross product is zero, so the X axis is used instead.
		Vec3 side = dir.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1.0e-6) side = dir.cross(new Vec3(1, 0, 0));
		// Both head offsets scale with the length. For a 10-block arrow, the barb bases sit 2.8
		// blocks back from the tip and 1.8 blocks out to each side.
		side = side.normalize().scale(seg.length() * 0.18);
		Vec3 back = to.subtract(dir.scale(seg.length() * 0.28));
		line(level, slot, from, to, rgb, width, ttl);
		line(level, slot + ":barbA", to, back.add(side), rgb, width, ttl);
		line(level, slot + ":barbB", to, back.subtract(side), rgb, width, ttl);
	}

	/** {@link #clear}s a whole arrow, its shaft and both head barbs. */
	public static void clearArrow(ServerLevel level, String slot)
	{
		clear(level, slot);
		clear(level, slot + ":barbA");
		clear(level, slot + ":barbB");
	}

	/** Removes the line keyed {@code slot} immediately (a ttl &le;0 packet is a clear). No-op on null. */
	public static void clear(ServerLevel level, String slot)
	{
		if (level == null || slot == null) return;
		// A clear goes to the whole dimension, not a radius, so players who have moved out of
		// range still drop the line. A TTL of 0 is what the client reads as removal.
		PacketDistributor.sendToPlayersInDimension(
				level,
				new DebugLinePacket(slot, Vec3.ZERO, Vec3.ZERO, 0, 0, 0)
		);
	}
}
