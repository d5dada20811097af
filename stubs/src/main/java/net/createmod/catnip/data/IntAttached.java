// Stand-in for Catnip: net.createmod.catnip.data.IntAttached, a value with an int attached.
package net.createmod.catnip.data;

public class IntAttached<V> extends Pair<Integer, V> {
    protected IntAttached(Integer first, V second) {
        super(first, second);
    }
}
