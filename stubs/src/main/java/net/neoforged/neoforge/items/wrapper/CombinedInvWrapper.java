// Stand-in for NeoForge: net.neoforged.neoforge.items.wrapper.CombinedInvWrapper.
package net.neoforged.neoforge.items.wrapper;

public class CombinedInvWrapper {
}
