package com.rallarel.loconautics.content.hose.spray.interaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/// What fluids do when sprayed, looked up by fluid stack.
///
/// The table is rebuilt wholesale from the built-in registrations and the datapack
/// input. Entries can be keyed by fluid, by fluid tag or by predicate. Named effects
/// are kept separately and survive rebuilds.
public final class HoseSprayInteractions {
	/**
	 * Keyed by source fluid, so flowing and still states share one entry.
	 */
	private static final Map<Fluid, HoseSprayInteraction> BY_FLUID = new HashMap<>();
	/**
	 * Lists rather than maps: lookup follows registration order, and a repeated tag never
	 * displaces the earlier entry.
	 */
	private static final List<Map.Entry<TagKey<Fluid>, HoseSprayInteraction>> BY_TAG = new ArrayList<>();
	private static final List<Map.Entry<Predicate<Fluid>, HoseSprayInteraction>> BY_PREDICATE = new ArrayList<>();
	/**
	 * Not cleared by rebuild, so effects registered once stay valid.
	 */
	private static final Map<String, HoseSprayInteraction> EFFECTS = new HashMap<>();

	/**
	 * A no-op until setBuiltin is called. A rebuild before that holds only datapack entries.
	 */
	private static Runnable builtin = () -> {
	};

	private HoseSprayInteractions() {}


	public static void setBuiltin(Runnable r) {
		// Takes effect at the next rebuild, not now.
		HoseSprayInteractions.builtin = r;
	}

	public static void registerEffect(String id, HoseSprayInteraction effect) {
		HoseSprayInteractions.EFFECTS.put(id, effect);
	}

	public static @Nullable HoseSprayInteraction effect(String id) {
		return HoseSprayInteractions.EFFECTS.get(id);
	}

	public static Set<String> effectIds() {
		// A view of the map's keys, not a copy. It reflects later registrations.
		return HoseSprayInteractions.EFFECTS.keySet();
	}


	/// Rebuilds from scratch: built-ins first, then the datapack's entries, so a
	/// datapack entry for a fluid replaces the built-in one.
	public static synchronized void rebuild(Runnable datapack) {
		HoseSprayInteractions.BY_FLUID.clear();
		HoseSprayInteractions.BY_TAG.clear();
		HoseSprayInteractions.BY_PREDICATE.clear();
		// Only exact-fluid entries get replaced. For tags and predicates the built-in entries are
		// added first, so they outrank matching datapack ones.
		HoseSprayInteractions.builtin.run();
		datapack.run();
	}

	/// Flowing fluids map to their source, at registration and at lookup alike, so
	/// both agree about which state is the fluid.
	public static Fluid sourceOf(Fluid fluid) {
		return fluid instanceof FlowingFluid flowing ? flowing.getSource() : fluid;
	}

	public static void register(Fluid fluid, HoseSprayInteraction interaction) {
		HoseSprayInteractions.BY_FLUID.put(HoseSprayInteractions.sourceOf(fluid), interaction);
	}

	public static void register(TagKey<Fluid> tag, HoseSprayInteraction interaction) {
		HoseSprayInteractions.BY_TAG.add(Map.entry(tag, interaction));
	}

	public static void register(Predicate<Fluid> match, HoseSprayInteraction interaction) {
		HoseSprayInteractions.BY_PREDICATE.add(Map.entry(match, interaction));
	}

	/// Exact fluid, then tag, then predicate: specific entries outrank rules, and
	/// first-registered tag or predicate wins between equals.
	public static @Nullable HoseSprayInteraction get(FluidStack stack) {
		if (stack.isEmpty()) {
			return null;
		}

		var fluid = HoseSprayInteractions.sourceOf(stack.getFluid());
		var exact = HoseSprayInteractions.BY_FLUID.get(fluid);

		if (exact != null) {
			return exact;
		}

		for (var e : HoseSprayInteractions.BY_TAG) {
			// The source fluid's tags are tested, so flowing water matches the water tag too.
			if (fluid.builtInRegistryHolder().is(e.getKey())) {
				return e.getValue();
			}
		}

		for (var e : HoseSprayInteractions.BY_PREDICATE) {
			if (e.getKey().test(fluid)) {
				return e.getValue();
			}
		}

		return null;
	}
}
