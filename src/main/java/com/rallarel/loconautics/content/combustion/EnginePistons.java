package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.client.LoconauticsPartialModels;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** What the riding bank needs from the shared piston model: which one to carry, how to lay it, and how far it throws. */
public final class EnginePistons {
	
	/** Shake amplitude at low speed, settling to a smaller one at top speed. */
	private static final float SHAKE_SLOW = 1 / 40f;
	private static final float SHAKE_FAST = 0.0075f;
	/**
	 * A fixed scale for the shake only, separate from any fuel's topRpm.
	 */
	private static final float TOP_RPM    = 256f;
	
	/** Below this the rods fade toward still. */
	private static final float FADE_RPM = 8f;
	
	/** Share thresholds and the amplitude scales that go with them. */
	private static final float WIDE_SHARE = 13 / 16f;
	private static final float MID_SHARE  = 3 / 8f;
	private static final float TIGHT_SHARE = 1 / 8f;
	private static final float MID_SIZE    = 0.45f;
	private static final float TIGHT_SIZE  = 0.1f;
	
	private EnginePistons() {
	}
	
	public static PartialModel model(BlockState state) {
		return LoconauticsPartialModels.ENGINE_PISTONS.get(((SmallEngineBlock) state.getBlock()).getColor());
	}
	
	public static float yaw(BlockState state) {
		return 180f - state.getValue(SmallEngineBlock.HORIZONTAL_FACING).toYRot();
	}
	
	/** Offset in local X and Y, with the Y motion phase-shifted so the path rounds out as the share rises. */
	public static Vector3f shake(float animTicks, float phase, float rpm, float share) {
		// How much the path rounds out, and how large it is, both grow with the share.
		float angle = Mth.clamp((share - TIGHT_SHARE) / (WIDE_SHARE - TIGHT_SHARE), 0f, 1f);
		// For example, share 0.5 gives t = 0.125 / 0.4375 ≈ 0.29, so reach ≈ 0.45 + 0.29 × 0.55 ≈
		// 0.61. A share at or below 1/8 gives 0.1, and one at or above 13/16 gives 1.
		float reach;
		if (share >= MID_SHARE) {
			float t = Mth.clamp((share - MID_SHARE) / (WIDE_SHARE - MID_SHARE), 0f, 1f);
			reach = Mth.lerp(t, MID_SIZE, 1f);
		} else {
			float t = Mth.clamp((share - TIGHT_SHARE) / (MID_SHARE - TIGHT_SHARE), 0f, 1f);
			reach = Mth.lerp(t, TIGHT_SIZE, MID_SIZE);
		}
		// Amplitude shrinks as the shaft speeds up, and fades out near standstill.
		float speed = Mth.lerp(Mth.clamp(rpm / TOP_RPM, 0f, 1f), SHAKE_SLOW, SHAKE_FAST);
		// At rpm 4 the fade is 0.5, and at rpm 0 or below it is zero, so the offset vanishes.
		speed *= Mth.clamp(rpm / FADE_RPM, 0f, 1f) * reach;
		float stroke  = Mth.sin(animTicks * 2f + phase);
		// Phase offset between the two axes, turning a line into a loop.
		float rise = 1.2f * angle;
		// X swings at 0.4 of Y's amplitude, and Z never moves. At full share Y leads by 1.2
		// radians.
		return new Vector3f(stroke * speed * 0.4f, Mth.sin(animTicks * 2f + phase + rise) * speed, 0f);
	}
}
