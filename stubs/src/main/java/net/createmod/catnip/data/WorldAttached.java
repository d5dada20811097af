// Stand-in for Catnip: net.createmod.catnip.data.WorldAttached.
package net.createmod.catnip.data;

public class WorldAttached<T> {
}
