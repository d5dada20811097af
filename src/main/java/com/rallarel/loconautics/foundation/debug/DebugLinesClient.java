package com.rallarel.loconautics.foundation.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client store and renderer for the lines sent by {@link DebugLines}. A line is keyed,
 * so one packet does both a new line and an update, and it carries its own
 * time-to-live so a line drops off on its own if it is not refreshed or the clear
 * packet is lost.
 */
public final class DebugLinesClient
{
	private DebugLinesClient()
	{
	}

	private static final class Entry
	{
		Vec3 start;
		Vec3 end;
		int rgb;
		float width;
		int ticksLeft;
	}

	/**
	 * This map has no synchronisation, so put, tick, clear and renderAll must all run on the same
	 * thread.
	 */
	private static final Map<String, Entry> LINES = new HashMap<>();

	/** Stores or refreshes one line, or clears it when {@code ttl} is not live. */
	public static void put(String slot, Vec3 start, Vec3 end, int rgb, float width, int ttl)
	{
		// A TTL of 0 or less is the clear signal sent by DebugLines.clear.
		if (ttl <= 0)
		{
			LINES.remove(slot);
			return;
		}
		// The existing entry is reused, so a refresh replaces the geometry and restarts the TTL.
		Entry entry = LINES.computeIfAbsent(slot, k -> new Entry());
		entry.start = start;
		entry.end = end;
		entry.rgb = rgb;
		entry.width = width;
		entry.ticksLeft = ttl;
	}

	/** Advances every time-to-live by one client tick and drops the dead ones. */
	public static void tick()
	{
		Iterator<Entry> it = LINES.values().iterator();
		while (it.hasNext())
		{
			// The TTL is decremented before the test. A line put with TTL 20 is removed on the
			// 20th tick after it arrives, and one with TTL 1 is removed on the next tick.
			if (--it.next().ticksLeft <= 0) it.remove();
		}
	}

	/** Drops every line. */
	public static void clear()
	{
		LINES.clear();
	}

	/** Draws every live line through the xray line render type. */
	public static void renderAll(PoseStack ps, MultiBufferSource buffers, Vec3 camera)
	{
		// When nothing is stored, no buffer is requested.
		if (LINES.isEmpty()) return;
		VertexConsumer vc = buffers.getBuffer(DebugRenderTypes.XRAY_LINES);
		for (Entry entry : LINES.values())
		{
			render(ps, vc, camera, entry);
		}
	}

	/**
	 * Draws one line as a thin box: the pose is rotated so local +Y runs from start to
	 * end, and six quads of the entry's width enclose it.
	 */
	private static void render(PoseStack ps, VertexConsumer vc, Vec3 camera, Entry entry)
	{
		Vec3 seg = entry.end.subtract(entry.start);
		double len = seg.length();
		// A line this short has no usable direction for the rotation, so it is skipped.
		if (len < 1.0e-6) return;
		ps.pushPose();
		// Positions are made relative to the camera, so the pose works in camera-relative space.
		ps.translate(
				entry.start.x - camera.x,
				entry.start.y - camera.y,
				entry.start.z - camera.z
		);
		// This rotates local +Y onto the unit segment direction, so the box is built along Y from
		// 0 to len.
		ps.mulPose(new Quaternionf().rotateTo(
				0F, 1F, 0F,
				(float) (seg.x / len), (float) (seg.y / len), (float) (seg.z / len)
		));
		float half = entry.width * 0.5F;
		float depth = (float) len;
		// The colour is unpacked from 0xRRGGBB and any bits above 24 are ignored. Alpha is always
		// 255.
		int r = (entry.rgb >> 16) & 0xFF;
		int g = (entry.rgb >> 8) & 0xFF;
		int b = entry.rgb & 0xFF;

		Matrix4f pose = ps.last().pose();

		// +Z side
		quad(vc, pose, r, g, b,
				-half, 0F, half,   half, 0F, half,   half, depth, half,   -half, depth, half);
		// -Z side
		quad(vc, pose, r, g, b,
				half, 0F, -half,   -half, 0F, -half,   -half, depth, -half,   half, depth, -half);
		// +X side
		quad(vc, pose, r, g, b,
				half, 0F, half,   half, 0F, -half,   half, depth, -half,   half, depth, half);
		// -X side
		quad(vc, pose, r, g, b,
				-half, 0F, -half,   -half, 0F, half,   -half, depth, half,   -half, depth, -half);
		// end cap at y = depth
		quad(vc, pose, r, g, b,
				-half, depth, half,   half, depth, half,   half, depth, -half,   -half, depth, -half);
		// start cap at y = 0
		quad(vc, pose, r, g, b,
				-half, 0F, -half,   half, 0F, -half,   half, 0F, half,   -half, 0F, half);
		ps.popPose();
	}

	private static void quad(
			VertexConsumer vc, Matrix4f pose,
			int r, int g, int b,
			float x1, float y1, float z1,   float x2, float y2, float z2,
			float x3, float y3, float z3,   float x4, float y4, float z4
	)
	{
		vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, 255);
		vc.addVertex(pose, x2, y2, z2).setColor(r, g, b, 255);
		vc.addVertex(pose, x3, y3, z3).setColor(r, g, b, 255);
		vc.addVertex(pose, x4, y4, z4).setColor(r, g, b, 255);
	}
}
