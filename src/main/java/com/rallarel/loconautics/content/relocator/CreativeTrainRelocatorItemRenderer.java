package com.rallarel.loconautics.content.relocator;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModel;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;

import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class CreativeTrainRelocatorItemRenderer extends CustomRenderedItemModelRenderer {

	// --- Jaw animation (one-shot per lift/place, fired by state transition) ---
	private static final float OPEN_LEN = 0.5f;
	private static final float CLOSE_LEN = 0.5f;
	// Period of the idle bob while a train is held.
	private static final float LOOP_LEN = 1.0f;
	// How long one full omnicoob spin takes, independent of LOOP_LEN.
	private static final float SPIN_LEN = 1.0f;
	private static final float TAU = 6.2831855f;
	private static final int SHUT = 0;
	private static final int OPENING = 1;
	private static final int IDLE = 2;
	private static final int CLOSING = 3;

	// --- Pivot points (pixels), in the item model's own space ---
	private static final float JAW_PIVOT_X = 0.0f;
	private static final float JAW_PIVOT_Y = 7.0f;
	private static final float JAW_PIVOT_Z = -0.2f;
	private static final float COOB_PIVOT_X = 0.0f;
	private static final float COOB_PIVOT_Y = 1.0f;
	private static final float COOB_PIVOT_Z = -0.9f;

	/** Per-stack animation state, used for transition detection. */
	private static final class AnimState {
		boolean lastHeldTrain;   // hold state snapshot for detecting transitions
		float transitionAt = Float.NEGATIVE_INFINITY;  // time in seconds when the last transition fired
		int phase = SHUT;          // which branch produced this frame (resolved by resolvePhase)
		float phaseTime;            // elapsed within that branch (for time-based phases)
		float spin;                  // {@link #SPIN_LEN}-normalized omnicoob spin progress, 0..1
	}

	/**
	 * Keys are held weakly, so a stack's state goes away once nothing else references the stack.
	 */
	private static final Map<ItemStack, AnimState> STATES = new WeakHashMap<>();

	@Override
	protected void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
			ItemDisplayContext transformType, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
		AnimState state = STATES.computeIfAbsent(stack, s -> new AnimState());

		// Render time is in ticks; dividing by 20 gives seconds, the unit of every *_LEN constant.
		float now = AnimationTickHolder.getRenderTime() / 20.0f;
		// Counts as held while a relocation is running or while the stack carries relocator data.
		boolean heldTrain = SableTrainRelocator.isRelocating() || RelocatorItemData.read(stack) != null;

		// transitionAt changes only on a flip, so elapsed counts from the last change. A fresh
		// state starts not held at negative infinity, so it is SHUT at once, with no closing
		// animation.
		if (heldTrain != state.lastHeldTrain) {
			state.lastHeldTrain = heldTrain;
			state.transitionAt = now;
		}
		resolvePhase(state, heldTrain, now - state.transitionAt);
		// Time is in seconds; this is the 0..1 position within the current
		// SPIN_LEN cycle.
		state.spin = (now % SPIN_LEN + SPIN_LEN) % SPIN_LEN / SPIN_LEN;

		renderer.render(model.getOriginalModel(), light);
		renderJawGroup(ms, renderer, light, state, LoconauticsPartialModels.RELOCATOR_DRAWHANDLE.get());
		renderJawGroup(ms, renderer, light, state, LoconauticsPartialModels.RELOCATOR_LOWER_JAW.get());
		// Unlike the two jaw groups above, this part doesn't rotate; it only
		// slides along Y, see greaterJawY().
		renderGreaterJaw(ms, renderer, light, state);
		// Invisible while SHUT (scale 0).
		renderOmnicoob(ms, renderer, light, state);
	}

	/**
	 * Held: OPENING for OPEN_LEN seconds, then IDLE. Not held: CLOSING for CLOSE_LEN seconds, then
	 * SHUT.
	 */
	private void resolvePhase(AnimState state, boolean heldTrain, float elapsed) {
		if (heldTrain) {
			if (elapsed < OPEN_LEN) {
				state.phase = OPENING;
				state.phaseTime = elapsed;
			} else {
				state.phase = IDLE;
				// Wraps phaseTime by LOOP_LEN, the idle bob period.
				state.phaseTime = (elapsed - OPEN_LEN) % LOOP_LEN;
			}
		} else {
			if (elapsed < CLOSE_LEN) {
				state.phase = CLOSING;
				state.phaseTime = elapsed;
			} else {
				state.phase = SHUT;
				state.phaseTime = 0;
			}
		}
	}


	/**
	 * Jaw rotation about X in degrees: opens past -25.5 and settles at -22.5,
	 * bobs while {@link #IDLE}, and eases back to 0 when closing.
	 */
	private float jawRotX(AnimState state) {
		return switch (state.phase) {
			// The breakpoints 0.25 and 0.5 assume OPEN_LEN = 0.5. IDLE starts at -21.25 - 1.25 =
			// -22.5, so the hand-off is seamless only while opening ends at -22.5.
			case OPENING -> state.phaseTime < 0.25f ? ease(state.phaseTime, 0, -25.5f, 0, 0.25f)
					: ease(state.phaseTime, -25.5f, -22.5f, 0.25f, 0.5f);
			// A slight bob around -21.25, starting at -22.5 where OPENING ends.
			case IDLE -> -21.25f - 1.25f * Mth.cos(TAU * state.phaseTime / LOOP_LEN);
			// Holds for the first 0.25 s, then falls to 0 exactly at CLOSE_LEN.
			case CLOSING -> state.phaseTime < 0.25f ? -22.5f
					: easeIn(state.phaseTime, -22.5f, 0, 0.25f, 0.5f);
			default -> 0; // SHUT
		};
	}

	/**
	 * The greater jaw's Y offset in pixels: rises to 3.4 and settles at 3
	 * while opening, bobs while {@link #IDLE}, and eases back to 0 when
	 * closing. No rotation.
	 */
	private float greaterJawY(AnimState state) {
		return switch (state.phase) {
			// Ends at 3, matching IDLE's value at phaseTime 0.
			case OPENING -> state.phaseTime < 0.25f ? ease(state.phaseTime, 0, 3.4f, 0, 0.25f)
					: ease(state.phaseTime, 3.4f, 3f, 0.25f, 0.5f);
			// 3f at phaseTime=0, rises to 3.5f at the half-cycle and back.
			case IDLE -> 3.25f - 0.25f * Mth.cos(TAU * state.phaseTime / LOOP_LEN);
			case CLOSING -> state.phaseTime < 0.25f ? 3f
					: easeIn(state.phaseTime, 3f, 0, 0.25f, 0.5f);
			default -> 0; // SHUT
		};
	}

	/** The omnicoob's Y position in pixels for the current phase. */
	private float omnicoobY(AnimState state) {
		return switch (state.phase) {
			// Settles to 8.5 at 0.4 s and holds until OPEN_LEN. IDLE starts at 8.6 - 0.1 = 8.5.
			case OPENING -> state.phaseTime < 0.25f ? ease(state.phaseTime, 7, 8.75f, 0, 0.25f)
					: ease(state.phaseTime, 8.75f, 8.5f, 0.25f, 0.4f);
			case IDLE -> 8.6f - 0.1f * Mth.cos(TAU * state.phaseTime / LOOP_LEN);
			// Holds at 8.5 until 0.2083 s, then drops to the SHUT value 7 by 0.5 s.
			case CLOSING -> state.phaseTime < 0.2083f ? 8.5f
					: easeIn(state.phaseTime, 8.5f, 7, 0.2083f, 0.5f);
			default -> 7; // SHUT
		};
	}

	/** Rotates a jaw part about the jaw pivot by {@link #jawRotX}. */
	private void renderJawGroup(PoseStack ms, PartialItemModelRenderer renderer, int light, AnimState state,
			BakedModel part) {
		if (part == null)
			return;
		ms.pushPose();
		// Pivots are in pixels, so dividing by 16 gives block units. Translate, rotate, translate
		// back rotates about the pivot; reordering these moves the hinge.
		float px = JAW_PIVOT_X / 16f, py = JAW_PIVOT_Y / 16f, pz = JAW_PIVOT_Z / 16f;
		ms.translate(px, py, pz);
		ms.mulPose(Axis.XP.rotationDegrees(jawRotX(state)));
		ms.translate(-px, -py, -pz);
		renderer.render(part, light);
		ms.popPose();
	}

	/** The greater jaw: a pure {@link #greaterJawY} translation, never a rotation. */
	private void renderGreaterJaw(PoseStack ms, PartialItemModelRenderer renderer, int light, AnimState state) {
		BakedModel part = LoconauticsPartialModels.RELOCATOR_GREATER_JAW.get();
		if (part == null)
			return;
		ms.pushPose();
		ms.translate(0, greaterJawY(state) / 16f, 0);
		renderer.render(part, light);
		ms.popPose();
	}

	/**
	 * The omnicoob: positioned by {@link #omnicoobY}, scaled by
	 * {@link #omnicoobScale}, and spun continuously about its pivot by the
	 * shared spin progress. Skipped when its scale is zero or less.
	 */
	private void renderOmnicoob(PoseStack ms, PartialItemModelRenderer renderer, int light, AnimState state) {
		BakedModel part = LoconauticsPartialModels.RELOCATOR_OMNICOOB.get();
		float scale = omnicoobScale(state);
		if (part == null || scale <= 0.0f)
			return;
		ms.pushPose();
		// -0.078125 is -1.25 pixels in block units.
		ms.translate(0, omnicoobY(state) / 16f, -0.078125f);
		float px = COOB_PIVOT_X / 16f,
				py = COOB_PIVOT_Y / 16f,
				pz = COOB_PIVOT_Z / 16f;
		ms.translate(px, py, pz);
		// Z and X each make one full turn per SPIN_LEN. The -270, -45 and 180 are fixed
		// orientation offsets.
		ms.mulPose(Axis.ZP.rotationDegrees(-270 - state.spin * 360));
		ms.mulPose(Axis.YP.rotationDegrees(-45f));
		ms.mulPose(Axis.XP.rotationDegrees(180 - state.spin * 360));
		// Scaling sits between the pivot translations, so the coob grows and shrinks about its
		// pivot.
		ms.scale(scale, scale, scale);
		ms.translate(-px, -py, -pz);
		renderer.render(part, light);
		ms.popPose();
	}

	/**
	 * The coob's own scale for the current phase: grows in over {@link #OPENING}
	 * ({@code 0 -> 1.15 -> 1}, i.e. pops briefly past full size before settling),
	 * holds at 1 for the whole of {@link #IDLE}, shrinks back to nothing over
	 * {@link #CLOSING}, and is 0 (invisible) while {@link #SHUT}.
	 */
	private float omnicoobScale(AnimState state) {
		return switch (state.phase) {
			// Reaches 1 at 0.3833 s and holds there until OPEN_LEN.
			case OPENING -> state.phaseTime < 0.2f ? ease(state.phaseTime, 0, 1.15f, 0, 0.2f)
					: ease(state.phaseTime, 1.15f, 1f, 0.2f, 0.3833f);
			case IDLE -> 1f;
			// Reaches 0 exactly at CLOSE_LEN, where SHUT takes over with scale 0.
			case CLOSING -> state.phaseTime < 0.0833f ? 1f : easeIn(state.phaseTime, 1f, 0, 0.0833f, 0.5f);
			default -> 0;
		};
	}

	private static float ease(float t, float v0, float v1, float t0, float t1) {
		// Smoothstep 3n² - 2n³: n = 0.5 gives halfway. The clamp holds the end values outside [t0,
		// t1].
		float n = Math.clamp((t - t0) / (t1 - t0), 0, 1);
		return v0 + n * n * (3 - 2 * n) * (v1 - v0);
	}

	// Cubic ease-in between t0 and t1.
	private static float easeIn(float t, float v0, float v1, float t0, float t1) {
		// n = 0.5 covers only 0.125 of the distance, so the motion speeds up toward t1.
		float n = Math.clamp((t - t0) / (t1 - t0), 0, 1);
		return v0 + n * n * n * (v1 - v0);
	}
}
