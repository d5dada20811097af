// Stand-in for Catnip: net.createmod.catnip.data.IntAttached.
package net.createmod.catnip.data;

public class IntAttached<T> {
}
