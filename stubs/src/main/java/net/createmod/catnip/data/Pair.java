// Stand-in for Catnip: net.createmod.catnip.data.Pair.
package net.createmod.catnip.data;

public class Pair<T, U> {
}
