// Stand-in for Catnip: net.createmod.catnip.data.Couple.
package net.createmod.catnip.data;

public class Couple<T> {
}
