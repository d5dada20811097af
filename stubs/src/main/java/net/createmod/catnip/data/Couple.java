// Stand-in for Catnip: net.createmod.catnip.data.Couple, a pair of two values of one type.
package net.createmod.catnip.data;

public class Couple<T> extends Pair<T, T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T get(boolean first) {
        return first ? this.first : this.second;
    }

    public Couple<T> swap() {
        return new Couple<>(second, first);
    }
}
