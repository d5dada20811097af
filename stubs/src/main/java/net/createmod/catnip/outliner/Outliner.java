// Stand-in for Catnip: net.createmod.catnip.outliner.Outliner.
package net.createmod.catnip.outliner;

public class Outliner {
}
