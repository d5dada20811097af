package com.rallarel.loconautics.common.railway;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe store of manually held signal boundaries. Each signal has two
 * boundary slots, primary and secondary, which are held independently.
 */
public final class SignalOverrides {

	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	private SignalOverrides() {}

	/** One held boundary slot on one signal: the signal's UUID plus which of its two boundaries (primary / secondary). */
	private static String key(UUID signal, boolean primary) {
		// The "#1" and "#2" suffixes keep a signal's primary and secondary slots as distinct keys,
		// so each can be held or released alone.
		return signal + (primary ? "#1" : "#2");
	}

	public static void hold(UUID signal, boolean primary) {
		HELD.add(key(signal, primary));
	}

	public static void release(UUID signal, boolean primary) {
		HELD.remove(key(signal, primary));
	}

	public static boolean held(UUID signal, boolean primary) {
		// The isEmpty test only avoids building the key string when nothing is held. The result is
		// the same without it.
		return !HELD.isEmpty() && HELD.contains(key(signal, primary));
	}

	public static Set<String> all() {
		// Set.copyOf returns an unmodifiable snapshot.
		return Set.copyOf(HELD);
	}

	public static void clear() {
		HELD.clear();
	}
}
