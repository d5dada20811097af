package com.rallarel.loconautics.content.combustion;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A fluid an engine will burn: the top speed it allows and the part of a millibucket it uses per
 * tick. Presence in the loaded table is the answer to "will it run?", so whatever the table holds is
 * usable, and whatever it lacks is not.
 * 
 * Two kinds of entry. One names a fluid and outranks a tag; the other names a fluid tag, so any
 * fluid carrying that tag qualifies without being listed.
 */
public final class CombustionFuel {
	
	/**
	 * Each table is an immutable snapshot that replace swaps whole, and volatile lets lookups on
	 * other threads see the new one without locking.
	 */
	private static volatile Map<Fluid, CombustionFuel> byFluid = Map.of();
	private static volatile List<CombustionFuel>       byTag   = List.of();
	
	private final String              key;
	private final @Nullable TagKey<Fluid> tag;
	private final float               topRpm;
	private final float               burnPerTick;
	
	CombustionFuel(String key, @Nullable ResourceLocation tagId, float topRpm, float ticksPerMb) {
		this.key = key;
		this.tag = tagId == null ? null : TagKey.create(Registries.FLUID, tagId);
		this.topRpm = topRpm;
		// The stored value is a fraction, e.g. ticks_per_mb 10 gives 0.1 mb each tick; the loader
		// rejects zero and below, so a loaded entry never divides by zero.
		this.burnPerTick = 1f / ticksPerMb;
	}
	
	public String key() {
		return key;
	}
	
	public float topRpm() {
		return topRpm;
	}
	
	public float burnPerTick() {
		return burnPerTick;
	}
	
	static void replace(Map<Fluid, CombustionFuel> fluids, List<CombustionFuel> tags) {
		// Copied so that later changes to the loader's collections never reach the live table.
		byFluid = Map.copyOf(fluids);
		byTag = List.copyOf(tags);
	}
	
	public static @Nullable CombustionFuel of(FluidStack stack) {
		// An empty stack is never fuel, whatever fluid it reports.
		return stack.isEmpty() ? null : of(stack.getFluid());
	}
	
	public static @Nullable CombustionFuel of(Fluid fluid) {
		CombustionFuel exact = byFluid.get(fluid);
		if (exact != null)
			return exact;
		// The table names the still form of a fluid; a flowing form is looked up under its
		// source so it counts as the same fuel.
		if (fluid instanceof FlowingFluid flowing) {
			exact = byFluid.get(flowing.getSource());
			if (exact != null)
				return exact;
		}
		// Tags are tried in load order, so when a fluid carries several fuel tags the first loaded
		// wins.
		for (CombustionFuel fuel : byTag)
			if (fluid.defaultFluidState().is(fuel.tag))
				return fuel;
		return null;
	}
	
	public static boolean accepts(FluidStack stack) {
		return of(stack) != null;
	}
	
}
