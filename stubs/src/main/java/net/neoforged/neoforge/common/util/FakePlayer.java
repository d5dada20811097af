// Stand-in for NeoForge: net.neoforged.neoforge.common.util.FakePlayer.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
