/*
 * Stores pairs of frequency stacks on an item under a single custom-data compound, reads them back
 * by key, and clears them. bind writes each pair's two stacks as an entry and sets a glint
 * override. The glint then serves as a lock: conflicts compares stored entries with the serialized
 * form of new pairs. unbind removes both the compound and the glint.
 */
package com.rallarel.loconautics.content.frequency;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Bound-frequency copy/paste logic for item stacks. */
public final class FrequencyBindUtil
{
	public static final String TAG = "BoundFrequencies";

	/**
	 * EMPTY means no pair had any stack, so nothing was written; FULL means every pair had one;
	 * PARTIAL covers the rest.
	 */
	public enum Result { EMPTY, PARTIAL, FULL }

	/** A named pair of frequency slots copied between blocks and items. */
	public record Pair(String key, ItemStack first, ItemStack second)
	{
		public boolean isPresent()
		{
			return !first.isEmpty() || !second.isEmpty();
		}
	}

	private FrequencyBindUtil()
	{
	}

	public static Result bind(ItemStack target, HolderLookup.Provider registries, List<Pair> pairs)
	{
		// Counts pairs with at least one non-empty stack; with no such pair the item is left
		// untouched.
		int present = 0;
		for(Pair p : pairs)
			if(p.isPresent())
				present++;
		if(present == 0)
			return Result.EMPTY;

		CustomData originalCustom = target.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = originalCustom.copyTag();
		// getCompound yields an empty compound when the key is absent, so keys already stored
		// under other names are kept and only the given keys are overwritten.
		CompoundTag bound = tag.getCompound(TAG);

		// Every pair is written, including ones with two empty stacks, so an entry for an absent
		// pair replaces whatever was stored under that key.
		for(Pair p : pairs)
		{
			CompoundTag entry = new CompoundTag();
			entry.put("First", p.first().saveOptional(registries));
			entry.put("Second", p.second().saveOptional(registries));
			bound.put(p.key(), entry);
		}
		tag.put(TAG, bound);
		target.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// The glint marks the stack as bound; the copy interaction treats it as a lock against
		// conflicting rebinds.
		target.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

		// For example, two pairs with only "Left" filled give present = 1, which is not 2, so the
		// result is PARTIAL.
		return present == pairs.size() ? Result.FULL : Result.PARTIAL;
	}

	/**
	 * Builds entries exactly as bind does, so the two results can be compared with equals.
	 */
	private static CompoundTag pairsToTag(HolderLookup.Provider registries, List<Pair> pairs)
	{
		CompoundTag root = new CompoundTag();
		for(Pair p : pairs)
		{
			CompoundTag entry = new CompoundTag();
			entry.put("First", p.first().saveOptional(registries));
			entry.put("Second", p.second().saveOptional(registries));
			root.put(p.key(), entry);
		}
		return root;
	}

	/**
	 * @param key the entry to read, e.g. "Speed"
	 * @return The two {@link ItemStack}s (first, second), or {@code null} if unbound
	 */
	public static ItemStack[] read(ItemStack stack, HolderLookup.Provider registries, String key)
	{
		CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = custom.copyTag();
		CompoundTag bound = tag.getCompound(TAG);
		// Returns null only when the key is missing; a stored entry with empty stacks still yields
		// two (empty) stacks.
		if(!bound.contains(key))
			return null;
		CompoundTag entry = bound.getCompound(key);
		return new ItemStack[]{
				ItemStack.parseOptional(registries, entry.getCompound("First")),
				ItemStack.parseOptional(registries, entry.getCompound("Second"))
		};
	}

	public static boolean isBound(ItemStack stack)
	{
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().contains(TAG);
	}

	/** {@code true} if the item carries the glint set when frequencies are bound. */
	public static boolean hasGlint(ItemStack stack)
	{
		return Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
	}

	/**
	 * {@code true} if any pair being bound conflicts with frequencies already stored on the item.
	 */
	public static boolean conflicts(ItemStack stack, HolderLookup.Provider registries, List<Pair> pairs)
	{
		CompoundTag stored = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getCompound(TAG);
		// A key not yet stored never counts as a conflict, and neither does one whose stored entry
		// equals the incoming serialization.
		CompoundTag incoming = pairsToTag(registries, pairs);
		for(Pair p : pairs)
			if(stored.contains(p.key()) && !stored.getCompound(p.key()).equals(incoming.getCompound(p.key())))
				return true;
		return false;
	}

	/**
	 * @return {@code true} if reset, {@code false} when nothing was bound
	 */
	public static boolean unbind(ItemStack stack)
	{
		boolean changed = false;
		CustomData original = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = original.copyTag();
		if(tag.contains(TAG))
		{
			tag.remove(TAG);
			// Drops the whole custom-data component when the bound compound was its only content,
			// rather than leaving an empty tag.
			if(tag.isEmpty())
				stack.remove(DataComponents.CUSTOM_DATA);
			else
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			changed = true;
		}
		if(hasGlint(stack))
		{
			stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
			changed = true;
		}
		return changed;
	}
}
